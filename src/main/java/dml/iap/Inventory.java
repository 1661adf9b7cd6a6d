/*
 * Holds one query's owned purchases and product details in two maps keyed by sku and kept in
 * insertion order; a second entry for the same sku replaces the first but keeps its place.
 */
package dml.iap;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Owned purchases and product details, by sku.
 */
public class Inventory
{
  final Map<String, Purchase> purchases = new LinkedHashMap<String, Purchase>();
  final Map<String, SkuDetails> details = new LinkedHashMap<String, SkuDetails>();

  public List<Purchase> getAllPurchases()
  {
    // A copy, so callers cannot change the map through it.
    return new ArrayList<Purchase>(purchases.values());
  }

  public void addPurchase(Purchase purchase)
  {
    purchases.put(purchase.getSku(), purchase);
  }

  public boolean hasPurchase(String sku)
  {
    return purchases.containsKey(sku);
  }

  public Purchase getPurchase(String sku)
  {
    return purchases.get(sku);
  }

  public boolean hasDetails(String sku)
  {
    return details.containsKey(sku);
  }

  public SkuDetails getSkuDetails(String sku)
  {
    return details.get(sku);
  }

  void addSkuDetails(SkuDetails d)
  {
    details.put(d.getSku(), d);
  }
}
