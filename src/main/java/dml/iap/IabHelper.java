/*
 * Connects to the Play Store billing service and runs setup, inventory queries, purchases and
 * consumption against it. startSetup binds and, once connected, stores the service and reports
 * whether in-app billing is supported. The other calls read that shared service field, so they
 * need setup to have finished first. Queries and consumes run on the AsyncTask thread pool and
 * pass their result to the listener from onPostExecute. A purchase is split between
 * launchPurchaseFlow, which starts the store's screen and records the listener and request code,
 * and handleActivityResult, which the activity must call with its result to finish the flow.
 * dispose sets a flag that the asynchronous callbacks check, then unbinds.
 */
package dml.iap;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Talks to the Play Store's in-app billing service (API version 3). Every purchase, from a query or
 * from a purchase flow, is taken only when its signature verifies against the app's public key.
 * Results of background work reach the listeners on the main thread, and none after dispose.
 */
public class IabHelper
{
  /**
   * Called directly from startSetup when binding fails, otherwise from onServiceConnected.
   */
  public interface OnIabSetupFinishedListener
  {
    void onIabSetupFinished(IabResult result);
  }

  public interface QueryInventoryFinishedListener
  {
    /**
     * inv is passed even on failure and then holds whatever was added before the error.
     */
    void onQueryInventoryFinished(IabResult result, Inventory inv);
  }

  public interface OnIabPurchaseFinishedListener
  {
    /**
     * info is null unless the result is a success.
     */
    void onIabPurchaseFinished(IabResult result, Purchase info);
  }

  public interface OnConsumeFinishedListener
  {
    void onConsumeFinished(Purchase purchase, IabResult result);
  }

  // Response codes of the billing service.
  static final int RESULT_OK = 0;
  static final int RESULT_USER_CANCELED = 1;
  public static final int RESULT_BILLING_UNAVAILABLE = 3;
  static final int RESULT_ERROR = 6;

  /**
   * Passed as the API version in every service call.
   */
  static final int API_VERSION = 3;
  static final String ITEM_TYPE_INAPP = "inapp";

  /**
   * The application context, so bind and unbind go through one context that outlives any activity
   * passed in.
   */
  final Context context;
  final String base64PublicKey;
  /**
   * Null before connection, after disconnect and after dispose; only launchPurchaseFlow checks it,
   * and in the background tasks a null here ends as RESULT_ERROR from the catch.
   */
  IInAppBillingService service = null;
  ServiceConnection connection = null;
  boolean disposed = false;

  /**
   * The purchase flow waiting for its activity result, and its request code.
   */
  OnIabPurchaseFinishedListener purchaseListener = null;
  /**
   * Meaningful only while purchaseListener is set.
   */
  int purchaseRequestCode;

  public IabHelper(Context context, String base64PublicKey)
  {
    this.context = context.getApplicationContext();
    this.base64PublicKey = base64PublicKey;
  }

  public void startSetup(final OnIabSetupFinishedListener listener)
  {
    connection = new ServiceConnection()
    {
      @Override
      public void onServiceConnected(ComponentName name, IBinder binder)
      {
        // A connection delivered after dispose is ignored: the listener is not called and service
        // stays null.
        if (disposed)
          return;
        service = IInAppBillingService.Stub.asInterface(binder);
        IabResult result;
        if (service == null)
        {
          result = new IabResult(RESULT_BILLING_UNAVAILABLE, "Billing service unavailable");
        }
        else
        {
          try
          {
            // Any non-zero code from the store is passed through as the result's code with the
            // unsupported message.
            int response = service.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP);
            result = new IabResult(response, response == RESULT_OK ? "Setup successful" : "In-app billing v3 not supported");
          }
          catch (Exception e)
          {
            result = new IabResult(RESULT_ERROR, "Billing service failed: " + e);
          }
        }
        listener.onIabSetupFinished(result);
      }

      @Override
      public void onServiceDisconnected(ComponentName name)
      {
        // Nothing rebinds here; later purchase launches report billing unavailable until
        // startSetup runs again.
        service = null;
      }
    };
    Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
    // Naming the package makes the intent explicit, which bindService requires on current Android,
    // and limits the bind to the Play Store's service.
    intent.setPackage("com.android.vending");
    boolean bound;
    try
    {
      bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }
    catch (SecurityException e)
    {
      bound = false;
    }
    if (!bound)
    {
      // Cleared so dispose does not unbind a connection that was never bound; the listener hears
      // of the failure before startSetup returns.
      connection = null;
      listener.onIabSetupFinished(new IabResult(RESULT_BILLING_UNAVAILABLE, "Billing service unavailable"));
    }
  }

  public void dispose()
  {
    // Set before anything else, so task results still in flight are dropped in onPostExecute.
    disposed = true;
    if (connection != null)
    {
      context.unbindService(connection);
      connection = null;
    }
    service = null;
    // Makes handleActivityResult return false for a flow that was still open.
    purchaseListener = null;
  }

  public void queryInventoryAsync(QueryInventoryFinishedListener listener)
  {
    queryInventoryAsync(false, null, listener);
  }

  public void queryInventoryAsync(final boolean querySkuDetails, List<String> skus, final QueryInventoryFinishedListener listener)
  {
    // Copied on the calling thread so later changes to the caller's list do not reach the
    // background read; null means no skus.
    final ArrayList<String> moreSkus = (skus == null) ? new ArrayList<String>() : new ArrayList<String>(skus);
    // The thread-pool executor lets queries and consumes run side by side instead of one after
    // another.
    new AsyncTask<Void, Void, IabResult>()
    {
      // Built per query, filled in the background and handed to the listener on the main thread,
      // also when the query fails.
      final Inventory inventory = new Inventory();

      @Override
      protected IabResult doInBackground(Void... v)
      {
        try
        {
          String continuation = null;
          // Pages through owned purchases: the first request has a null token, and each reply's
          // token fetches the next page until it is null or empty; e.g. a token on page one and
          // none on page two gives two requests.
          do
          {
            Bundle owned = service.getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, continuation);
            int response = owned.getInt("RESPONSE_CODE");
            if (response != RESULT_OK)
              return new IabResult(response, "Error refreshing purchases");
            ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            // data and signatures are parallel lists, one signature per purchase at the same
            // index.
            for (int i = 0; i < data.size(); i++)
            {
              // A purchase that fails verification is left out silently, not reported as an error.
              if (verify(base64PublicKey, data.get(i), signatures.get(i)))
              {
                inventory.addPurchase(new Purchase(data.get(i), signatures.get(i)));
              }
            }
            continuation = owned.getString("INAPP_CONTINUATION_TOKEN");
          } while (continuation != null && continuation.length() != 0);

          // Details are fetched only when asked for and some skus were given; skus the store does
          // not return are simply absent from the inventory.
          if (querySkuDetails && !moreSkus.isEmpty())
          {
            Bundle query = new Bundle();
            query.putStringArrayList("ITEM_ID_LIST", moreSkus);
            Bundle details = service.getSkuDetails(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, query);
            int response = details.getInt("RESPONSE_CODE");
            if (response != RESULT_OK)
              return new IabResult(response, "Error refreshing product details");
            for (String json : details.getStringArrayList("DETAILS_LIST"))
            {
              inventory.addSkuDetails(new SkuDetails(json));
            }
          }
          return new IabResult(RESULT_OK, "Inventory refreshed");
        }
        catch (Exception e)
        {
          // Covers remote failures, a missing reply list, bad JSON and a null service alike.
          return new IabResult(RESULT_ERROR, "Error refreshing inventory: " + e);
        }
      }

      @Override
      protected void onPostExecute(IabResult result)
      {
        // Runs on the main thread; after dispose the listener is never called.
        if (!disposed)
          listener.onQueryInventoryFinished(result, inventory);
      }
    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener)
  {
    try
    {
      // No flow is recorded here, so a later activity result is not claimed.
      if (service == null)
      {
        listener.onIabPurchaseFinished(new IabResult(RESULT_BILLING_UNAVAILABLE, "Billing service unavailable"), null);
        return;
      }
      Bundle buy = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, ITEM_TYPE_INAPP, "");
      int response = buy.getInt("RESPONSE_CODE");
      if (response != RESULT_OK)
      {
        listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy " + sku + " (response " + response + ")"), null);
        return;
      }
      PendingIntent pending = buy.getParcelable("BUY_INTENT");
      // Recorded before the store screen starts, since the result can only be matched to it
      // afterwards; if starting throws, the catch clears it again.
      purchaseListener = listener;
      purchaseRequestCode = requestCode;
      activity.startIntentSenderForResult(pending.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
    }
    catch (Exception e)
    {
      purchaseListener = null;
      listener.onIabPurchaseFinished(new IabResult(RESULT_ERROR, "Unable to start the purchase of " + sku + ": " + e), null);
    }
  }

  /**
   * Takes the result of the purchase flow started with requestCode; returns false for any other
   * activity result.
   */
  public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
  {
    // Only one flow is tracked at a time; starting a second overwrites the first one's listener
    // and code.
    if (purchaseListener == null || requestCode != purchaseRequestCode)
      return false;
    OnIabPurchaseFinishedListener listener = purchaseListener;
    // Cleared before the listener runs, so a repeated result is not handled twice and the listener
    // may start another flow.
    purchaseListener = null;

    // A missing response code is taken as success, as some store versions leave it out.
    int response = (data == null) ? RESULT_ERROR : data.getIntExtra("RESPONSE_CODE", RESULT_OK);
    Purchase purchase = null;
    IabResult result;
    // Cancel is checked first, so a cancelled flow is reported as a user cancel whatever response
    // code came with it.
    if (resultCode == Activity.RESULT_CANCELED)
    {
      result = new IabResult(RESULT_USER_CANCELED, "Purchase cancelled");
    }
    else if (resultCode != Activity.RESULT_OK || response != RESULT_OK)
    {
      // A non-zero store code is kept, and a zero code with a bad activity result becomes
      // RESULT_ERROR. E.g. RESULT_OK with null data gives response 6 and fails with 6, while
      // RESULT_FIRST_USER with response 0 fails with RESULT_ERROR.
      result = new IabResult(response == RESULT_OK ? RESULT_ERROR : response, "Purchase failed (response " + response + ")");
    }
    else
    {
      String json = data.getStringExtra("INAPP_PURCHASE_DATA");
      String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
      // verify also fails on a null string, so a missing data or signature extra is reported as a
      // verification failure.
      if (!verify(base64PublicKey, json, signature))
      {
        result = new IabResult(RESULT_ERROR, "Signature verification failed");
      }
      else
      {
        try
        {
          // Throws when productId or purchaseToken is missing, even though the signature matched.
          purchase = new Purchase(json, signature);
          result = new IabResult(RESULT_OK, "Purchase successful");
        }
        catch (JSONException e)
        {
          result = new IabResult(RESULT_ERROR, "Bad purchase data");
        }
      }
    }
    listener.onIabPurchaseFinished(result, purchase);
    return true;
  }

  public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
  {
    new AsyncTask<Void, Void, IabResult>()
    {
      @Override
      protected IabResult doInBackground(Void... v)
      {
        try
        {
          // The purchase's token names what to consume; the store's code is passed through as the
          // result.
          int response = service.consumePurchase(API_VERSION, context.getPackageName(), purchase.getToken());
          return new IabResult(response, response == RESULT_OK
            ? "Consumed " + purchase.getSku() : "Error consuming " + purchase.getSku() + " (response " + response + ")");
        }
        catch (Exception e)
        {
          return new IabResult(RESULT_ERROR, "Error consuming " + purchase.getSku() + ": " + e);
        }
      }

      @Override
      protected void onPostExecute(IabResult result)
      {
        // Dropped after dispose, as for queries.
        if (!disposed)
          listener.onConsumeFinished(purchase, result);
      }
    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  /**
   * True when signature is the SHA1withRSA signature of data under the base64 X.509 RSA public key.
   */
  static boolean verify(String base64PublicKey, String data, String signature)
  {
    if (base64PublicKey == null || base64PublicKey.length() == 0 || data == null || signature == null)
      return false;
    try
    {
      // The key is decoded on every call; a key that is not valid base64 X.509 RSA throws and so
      // fails verification.
      PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
        new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
      Signature verifier = Signature.getInstance("SHA1withRSA");
      verifier.initVerify(key);
      // The signature covers the exact UTF-8 bytes of the JSON text, so the string must be checked
      // as received.
      verifier.update(data.getBytes("UTF-8"));
      return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
    }
    catch (Exception e)
    {
      // Any failure counts as unverified; with a wrong key every purchase is therefore dropped.
      return false;
    }
  }
}
