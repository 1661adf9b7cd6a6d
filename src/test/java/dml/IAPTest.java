/*
 * Runs the IAP bridge against a BillingStore bound as the Play Store's billing service. The tests
 * cover setup reporting of owned purchases and product details, purchase results delivered through
 * the activity, and consumption. Every signature is made with a key pair the test generates.
 */
package dml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.util.Base64;

import com.android.vending.billing.BillingStore;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IAPTest
{
  static final String GEM = "{\"productId\":\"gem\",\"price\":\"$0.99\",\"title\":\"Gem\",\"description\":\"Shiny\"}";
  static final String SWORD = "{\"productId\":\"sword\",\"orderId\":\"o1\",\"purchaseToken\":\"t1\"}";
  static final String SHIELD = "{\"productId\":\"shield\",\"orderId\":\"o2\",\"purchaseToken\":\"t2\"}";
  static final String BOUGHT_GEM = "{\"productId\":\"gem\",\"orderId\":\"o3\",\"purchaseToken\":\"t3\"}";
  /**
   * Generated once and shared by all tests in the class.
   */
  static KeyPair keys;

  @Rule public final GameHost game = new GameHost();
  BillingStore store;

  /**
   * Signs the way IabHelper.verify checks: SHA1withRSA over the UTF-8 bytes, base64 encoded.
   */
  static String sign(String data) throws Exception
  {
    Signature signer = Signature.getInstance("SHA1withRSA");
    signer.initSign(keys.getPrivate());
    signer.update(data.getBytes("UTF-8"));
    return Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
  }

  @Before
  public void openStore() throws Exception
  {
    if (keys == null)
    {
      KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
      generator.initialize(1024);
      keys = generator.generateKeyPair();
    }
    store = new BillingStore(game.activity);
    store.addProduct("gem", GEM);
    store.addPurchase(SWORD, sign(SWORD));
    // The shield purchase carries the sword's signature, so it fails verification and only sword
    // counts as owned.
    store.addPurchase(SHIELD, sign(SWORD));
    // Binding to the Play Store component now reaches this store.
    shadowOf(game.activity.getApplication()).setComponentNameAndServiceForBindService(
      new ComponentName("com.android.vending", "BillingStore"), store);
  }

  void bind() throws Exception
  {
    IAP.bindAdd("gem");
    IAP.bindAdd("sword");
    // getEncoded gives the X.509 form that verify decodes.
    IAP.bind(Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP), "Shop");
    assertEquals("ok", game.await("Shop.IapReady"));
  }

  @Test
  public void setupReportsSignedPurchasesAndDetails() throws Exception
  {
    bind();
    JSONArray owned = new JSONArray(game.await("Shop.IapRefresh"));
    assertEquals(1, owned.length());
    assertEquals("sword", owned.getJSONObject(0).getString("productId"));
    // The order id is reported under transactionId.
    assertEquals("o1", owned.getJSONObject(0).getString("transactionId"));
    assertTrue(IAP.isPurchased("sword"));
    assertFalse(IAP.isPurchased("shield"));
    assertEquals("t1", IAP.getPurchaseDetails("sword").getToken());
    assertTrue(IAP.hasProductDetails("gem"));
    // Details exist only for gem, the one product the store holds.
    assertFalse(IAP.hasProductDetails("sword"));
    assertEquals("$0.99", IAP.getProductDetails("gem").getPrice());

    // With no billing service behind the bind, billing is not available; with a wrong key nothing
    // verifies.
    IAP.unbind();
    // With no service registered the bind is expected to fail, giving "not available".
    shadowOf(game.activity.getApplication()).setComponentNameAndServiceForBindService(null, null);
    IAP.bind("", "Shop");
    assertEquals("not available", game.await("Shop.IapReady"));
    IAP.unbind();
    shadowOf(game.activity.getApplication()).setComponentNameAndServiceForBindService(null, store);
    // Three bytes are no valid key, so nothing verifies and the owned list is empty.
    IAP.bind(Base64.encodeToString(new byte[] { 1, 2, 3 }, Base64.NO_WRAP), "Shop");
    assertEquals("[]", game.await("Shop.IapRefresh"));
  }

  void buy(int resultCode, Intent data) throws Exception
  {
    IAP.purchase("gem");
    // The purchase must go out with IAP's request code, or the activity result would not be
    // matched.
    assertEquals(IAP.REQUEST_CODE, shadowOf(game.activity).getLastIntentSenderRequest().requestCode);
    // Hands the result straight to the activity, as the system would after the purchase screen.
    game.activity.onActivityResult(IAP.REQUEST_CODE, resultCode, data);
  }

  @Test
  public void purchaseResultsComeThroughTheActivity() throws Exception
  {
    bind();
    // Shared extras; each buy copies them and adds its own signature.
    Intent data = new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", BOUGHT_GEM);
    buy(Activity.RESULT_OK, new Intent(data).putExtra("INAPP_DATA_SIGNATURE", sign(BOUGHT_GEM)));
    assertEquals("t3", new JSONObject(game.await("Shop.IapPurchased")).getString("token"));
    assertTrue(IAP.isPurchased("gem"));

    // A valid signature of other data must still fail.
    buy(Activity.RESULT_OK, new Intent(data).putExtra("INAPP_DATA_SIGNATURE", sign(SWORD)));
    assertEquals("Signature verification failed", new JSONObject(game.await("Shop.IapPurchaseFailed")).getString("error"));
    // A cancel with no data is reported as "Purchase cancelled".
    buy(Activity.RESULT_CANCELED, null);
    assertEquals("Purchase cancelled", new JSONObject(game.await("Shop.IapPurchaseFailed")).getString("error"));

    IAP.purchase("axe");
    // axe is not in the store, and its response code is expected in the message.
    assertEquals("Unable to buy axe (response 4)", new JSONObject(game.await("Shop.IapPurchaseFailed")).getString("error"));
  }

  @Test
  public void consumeOwnedAndUnownedPurchases() throws Exception
  {
    bind();
    IAP.consume("sword");
    assertEquals("t1", new JSONObject(game.await("Shop.IapConsumed")).getString("token"));
    IAP.consume("sword");
    // A second consume of the same sku is expected to fail, as is consuming gem, which is not
    // owned.
    assertEquals("sword", game.await("Shop.IapConsumeFailed"));
    IAP.consume("gem");
    assertEquals("gem", game.await("Shop.IapConsumeFailed"));

    // After unbind, late results are dropped.
    int sent = GameHost.messages().size();
    IAP.consume("sword");
    IAP.unbind();
    GameHost.settle();
    assertEquals(sent, GameHost.messages().size());
  }
}
