/*
 * Parses the store's purchase JSON at construction: productId and purchaseToken must be present or
 * a JSONException is thrown, while a missing orderId gives an empty string.
 */
package dml.iap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the store describes it in JSON, with the store's signature of that JSON.
 */
public class Purchase
{
  final String json;
  final String signature;
  final String sku;
  final String orderId;
  final String token;

  public Purchase(String json, String signature) throws JSONException
  {
    JSONObject o = new JSONObject(json);
    // Kept exactly as received, since the signature covers these characters.
    this.json = json;
    this.signature = signature;
    sku = o.getString("productId");
    orderId = o.optString("orderId");
    token = o.getString("purchaseToken");
  }

  public String getSku()
  {
    return sku;
  }

  public String getOrderId()
  {
    return orderId;
  }

  public String getToken()
  {
    return token;
  }

  public String getOriginalJson()
  {
    return json;
  }

  public String getSignature()
  {
    return signature;
  }
}
