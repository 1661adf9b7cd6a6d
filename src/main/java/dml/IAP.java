/*
 * Connects Google Play in-app billing, through IabHelper, to a Unity object whose name is held in
 * listener, reporting each outcome with UnitySendMessage. Callers register product ids with
 * bindAdd and then call bind, which sets up the helper and queries the inventory. The returned
 * Inventory is cached, and the query methods return false or null until it arrives. purchase and
 * consume post billing calls to the UI thread. A successful purchase is added to the cached
 * inventory, and purchases, refreshes and consumptions reach Unity as JSON from
 * purchaseToJsonObject. unbind disposes of the helper, after which the setup, inventory and
 * purchase listeners drop late results.
 */
package dml;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

import dml.iap.IabHelper;
import dml.iap.IabResult;
import dml.iap.Inventory;
import dml.iap.Purchase;
import dml.iap.SkuDetails;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// In-App Purchase

public class IAP
{
  /**
   * Request code passed to launchPurchaseFlow on every purchase.
   */
  final static int REQUEST_CODE = 1001;

  static IabHelper helper = null;
  /**
   * Set only when bind creates a new helper.
   */
  static String listener;
  /**
   * Null until the first successful inventory query; the readers and the purchase listener also
   * lock on it.
   */
  static Inventory inventory = null;
  /**
   * Ids accumulate without removing duplicates and are read when setup succeeds.
   */
  static ArrayList<String> product_ids = new ArrayList<String>();

  static IabHelper.QueryInventoryFinishedListener finish_listener = 
    new IabHelper.QueryInventoryFinishedListener()
    {
      public void onQueryInventoryFinished(IabResult result, Inventory inv)
      {
        if (helper != null)
        {
          if (result.isSuccess())
          {
            inventory = inv;
            // IapReady "ok" is sent before the list of owned purchases, so Unity sees readiness
            // first.
            UnityPlayer.UnitySendMessage(listener, "IapReady", "ok");
            // refresh purchased
            List<Purchase> purchased = inventory.getAllPurchases();
            JSONArray json = new JSONArray();
            for (Purchase p: purchased)
            {
              json.put(purchaseToJsonObject(p));
            }
            UnityPlayer.UnitySendMessage(listener, "IapRefresh", json.toString());
          }
          else
          {
            UnityPlayer.UnitySendMessage(listener, "IapReady", "failed");
          }
        }
      }
    };

  static IabHelper.OnIabPurchaseFinishedListener purchase_listener = 
    new IabHelper.OnIabPurchaseFinishedListener()
    {
      public void onIabPurchaseFinished(IabResult result, Purchase info)
      {
        if (helper != null)
        {
          if (result.isFailure())
          {
            // On failure sends productId, empty when there is no purchase info, together with the
            // error message.
            JSONObject jo = new JSONObject();
            try
            {
              jo.put("productId", info != null ? info.getSku() : "");
              jo.put("error", result.getMessage());
            }
            catch (JSONException e)
            {
            }
            UnityPlayer.UnitySendMessage(listener, "IapPurchaseFailed", jo.toString());
          }
          else
          {
            // Recording the purchase lets isPurchased and consume see it without a new query.
            synchronized (inventory)
            {
              inventory.addPurchase(info);
            }
            UnityPlayer.UnitySendMessage(listener, "IapPurchased", purchaseToJson(info));
          }
        }
      }
    };

  static IabHelper.OnConsumeFinishedListener consume_listener = 
    new IabHelper.OnConsumeFinishedListener()
    {
      @Override
      public void onConsumeFinished(Purchase purchase, IabResult result)
      {
        if (result.isFailure())
        {
          // Reports the SKU, or an empty string when no purchase is given.
          String s = (purchase != null) ? purchase.getSku() : "";
          UnityPlayer.UnitySendMessage(listener, "IapConsumeFailed", s);
        }
        else
        {
          UnityPlayer.UnitySendMessage(listener, "IapConsumed", purchaseToJson(purchase));
        }
      }
    };

  public static void bindAdd(final String id)
  {
    product_ids.add(id);
  }

  /**
   * Does nothing while a helper exists; after unbind a new call sets up again and may change the
   * listener name.
   */
  public static void bind(final String base64PublicKey, final String listener_)
  {
    if (helper == null)
    {
      listener = listener_;
      helper = new IabHelper(UnityPlayer.currentActivity, base64PublicKey);

      helper.startSetup(new IabHelper.OnIabSetupFinishedListener()
      {
        public void onIabSetupFinished(IabResult result)
        {
          if (helper != null)
          {
            if (!result.isSuccess()) 
            {
              String s;
              int res = result.getResponse();
              // Unavailable billing is reported to Unity as "not available"; any other failure is
              // reported as "failed".
              if (res == IabHelper.RESULT_BILLING_UNAVAILABLE)
              {
                s = "not available";
              }
              else
              {
                s = "failed";
              }
              UnityPlayer.UnitySendMessage(listener, "IapReady", s);
            }
            else
            {
              // With registered ids, the query also fetches their details; otherwise it is a plain
              // query.
              if (!product_ids.isEmpty())
              {
                helper.queryInventoryAsync(true, product_ids, finish_listener);
              }
              else
              {
                helper.queryInventoryAsync(finish_listener);
              }
            }
          }
        }
      });
    }
  }

  /**
   * The cached inventory is kept, so the query methods keep answering from it after unbind.
   */
  public static void unbind()
  {
    if (helper != null)
    {
      helper.dispose();
      helper = null;
    }
  }  

  public static boolean isPurchased(final String product_id)
  {
    if (inventory == null)
      return false;
    synchronized (inventory)
    {
      return inventory.hasPurchase(product_id);
    }
  }
    
  public static boolean hasProductDetails(final String product_id)
  {
    if (inventory == null)
      return false;
    synchronized (inventory)
    {
      return inventory.hasDetails(product_id);
    }
  }
  
  public static SkuDetails getProductDetails(final String product_id)
  {
    if (inventory == null)
      return null;
    synchronized (inventory)
    {
      return inventory.getSkuDetails(product_id);
    }
  }
  
  /**
   * Relies on bind having created the helper; the result arrives in purchase_listener.
   */
  public static void purchase(final String product_id)
  {
    final Activity activity = UnityPlayer.currentActivity;
    activity.runOnUiThread(new Runnable() 
    {
      public void run()
      {
        helper.launchPurchaseFlow(
          activity, product_id, REQUEST_CODE, purchase_listener);
      }
    });
  }

  /**
   * Same check as isPurchased: ownership in the cached inventory.
   */
  public static boolean hasPurchaseDetails(String product_id)
  {
    if (inventory == null)
      return false;
    synchronized (inventory)
    {
      return inventory.hasPurchase(product_id);
    }
  }  

  public static Purchase getPurchaseDetails(String product_id)
  {
    if (inventory == null)
      return null;
    synchronized (inventory)
    {
      return inventory.getPurchase(product_id);
    }
  }

  public static void consume(final String product_id)
  {
    final Activity activity = UnityPlayer.currentActivity;
    activity.runOnUiThread(new Runnable() 
    {
      public void run()
      {
        Purchase purchase = null;
        // With no inventory or no cached purchase for the id, IapConsumeFailed is sent at once
        // with the id; otherwise consume_listener reports later.
        if (inventory != null)
        {
          synchronized (inventory)
          {
            purchase = inventory.getPurchase(product_id);
          }
        }
        if (purchase == null)
        {
          UnityPlayer.UnitySendMessage(listener, "IapConsumeFailed", product_id);
        }
        else
        {
          helper.consumeAsync(purchase, consume_listener);
        }
      }
    });
  }

  /**
   * Returns an empty string when conversion failed.
   */
  static String purchaseToJson(Purchase purchase)
  {
    JSONObject j = purchaseToJsonObject(purchase);
    return (j == null) ? "" : j.toString();
  }

  /**
   * Maps the order id to transactionId and the raw purchase JSON to transaction. Any exception,
   * including one from a null purchase, yields null.
   */
  static JSONObject purchaseToJsonObject(Purchase purchase)
  {
    JSONObject object;
    try
    {
      object = new JSONObject();
      object.put("productId", purchase.getSku());
      object.put("transactionId", purchase.getOrderId());
      object.put("token", purchase.getToken());
      object.put("transaction", purchase.getOriginalJson());
      object.put("signature", purchase.getSignature());
    }
    catch (Exception e)
    {
      object = null;
    }
    return object;
  }
  
}
