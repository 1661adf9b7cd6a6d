// Stand-in for Google Analytics' HitBuilders (the analytics service can't be had here): each builder
// makes a hit, a map of its type and of the fields that were set.
package com.google.android.gms.analytics;

import java.util.LinkedHashMap;
import java.util.Map;

public class HitBuilders
{
  static class HitBuilder<T extends HitBuilder<T>>
  {
    /**
     * Keys here are plain names such as type and category, unlike the real builders, which key
     * hits by Measurement Protocol parameters such as &t and &ec.
     */
    final Map<String, String> fields = new LinkedHashMap<String, String>();

    HitBuilder(String type)
    {
      fields.put("type", type);
    }

    /**
     * Package-private here and taking any Object, unlike the real HitBuilder, whose set is public
     * and takes a String name and value.
     */
    @SuppressWarnings("unchecked")
    T set(String key, Object value)
    {
      fields.put(key, String.valueOf(value));
      return (T)this;
    }

    public Map<String, String> build()
    {
      return new LinkedHashMap<String, String>(fields);
    }
  }

  public static class ScreenViewBuilder extends HitBuilder<ScreenViewBuilder>
  {
    public ScreenViewBuilder() { super("screenview"); }
  }

  public static class EventBuilder extends HitBuilder<EventBuilder>
  {
    public EventBuilder() { super("event"); }
    public EventBuilder setCategory(String category) { return set("category", category); }
    public EventBuilder setAction(String action) { return set("action", action); }
    public EventBuilder setLabel(String label) { return set("label", label); }
    public EventBuilder setValue(long value) { return set("value", value); }
  }

  public static class TransactionBuilder extends HitBuilder<TransactionBuilder>
  {
    public TransactionBuilder() { super("transaction"); }
    public TransactionBuilder setTransactionId(String id) { return set("transactionId", id); }
    public TransactionBuilder setAffiliation(String affiliation) { return set("affiliation", affiliation); }
    public TransactionBuilder setRevenue(double revenue) { return set("revenue", revenue); }
    public TransactionBuilder setTax(double tax) { return set("tax", tax); }
    public TransactionBuilder setShipping(double shipping) { return set("shipping", shipping); }
    public TransactionBuilder setCurrencyCode(String code) { return set("currencyCode", code); }
  }

  public static class ItemBuilder extends HitBuilder<ItemBuilder>
  {
    public ItemBuilder() { super("item"); }
    public ItemBuilder setTransactionId(String id) { return set("transactionId", id); }
    public ItemBuilder setSku(String sku) { return set("sku", sku); }
    public ItemBuilder setName(String name) { return set("name", name); }
    public ItemBuilder setPrice(double price) { return set("price", price); }
    public ItemBuilder setQuantity(long quantity) { return set("quantity", quantity); }
    public ItemBuilder setCurrencyCode(String code) { return set("currencyCode", code); }
    public ItemBuilder setCategory(String category) { return set("category", category); }
  }

  public static class SocialBuilder extends HitBuilder<SocialBuilder>
  {
    public SocialBuilder() { super("social"); }
    public SocialBuilder setNetwork(String network) { return set("network", network); }
    public SocialBuilder setAction(String action) { return set("action", action); }
    public SocialBuilder setTarget(String target) { return set("target", target); }
  }

  public static class TimingBuilder extends HitBuilder<TimingBuilder>
  {
    public TimingBuilder() { super("timing"); }
    public TimingBuilder setCategory(String category) { return set("category", category); }
    public TimingBuilder setValue(long value) { return set("value", value); }
    public TimingBuilder setVariable(String variable) { return set("variable", variable); }
    public TimingBuilder setLabel(String label) { return set("label", label); }
  }

  public static class ExceptionBuilder extends HitBuilder<ExceptionBuilder>
  {
    public ExceptionBuilder() { super("exception"); }
    public ExceptionBuilder setDescription(String description) { return set("description", description); }
    public ExceptionBuilder setFatal(boolean fatal) { return set("fatal", fatal); }
  }
}
