// Stand-in for Google Analytics' Tracker (the analytics service can't be had here): it merges its
// tracking id and fields into each hit and hands the hit to GoogleAnalytics to dispatch.
package com.google.android.gms.analytics;

import java.util.LinkedHashMap;
import java.util.Map;

public class Tracker
{
  final GoogleAnalytics analytics;
  final Map<String, String> fields = new LinkedHashMap<String, String>();

  Tracker(GoogleAnalytics analytics, String trackingId)
  {
    this.analytics = analytics;
    fields.put("trackingId", trackingId);
  }

  public synchronized void set(String key, String value)
  {
    if (value == null)
    {
      fields.remove(key);
    }
    else
    {
      fields.put(key, value);
    }
  }

  public void enableAdvertisingIdCollection(boolean enabled)
  {
    set("advertisingIdCollection", String.valueOf(enabled));
  }

  public void send(Map<String, String> hit)
  {
    Map<String, String> merged;
    synchronized (this)
    {
      merged = new LinkedHashMap<String, String>(fields);
    }
    merged.putAll(hit);
    analytics.queue(merged.toString());
  }
}
