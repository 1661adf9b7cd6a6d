package dml.iap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's details as the store describes them in JSON; the game reads price, title and
 * description.
 */
public class SkuDetails
{
  final JSONObject o;

  public SkuDetails(String json) throws JSONException
  {
    o = new JSONObject(json);
    // Read only to reject details without productId; the getters return empty strings for missing
    // fields.
    o.getString("productId");
  }

  public String getSku()
  {
    return o.optString("productId");
  }

  public String getPrice()
  {
    return o.optString("price");
  }

  public String getTitle()
  {
    return o.optString("title");
  }

  public String getDescription()
  {
    return o.optString("description");
  }
}
