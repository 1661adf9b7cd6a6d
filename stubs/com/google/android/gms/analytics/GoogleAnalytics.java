// Stand-in for Google Analytics' GoogleAnalytics (the analytics service can't be had here): with no
// server, dispatching a hit writes it as one line to the log under tag "GA", at once or, with a
// local dispatch period, in batches that often.
package com.google.android.gms.analytics;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class GoogleAnalytics
{
  static GoogleAnalytics instance;

  final Handler handler = new Handler(Looper.getMainLooper());
  final List<String> pending = new ArrayList<String>();
  /**
   * Zero sends each hit at once; the real SDK defaults to 30 minutes.
   */
  int dispatchSeconds = 0;
  final Runnable dispatch = new Runnable()
  {
    @Override
    public void run()
    {
      dispatchLocalHits();
    }
  };

  public static synchronized GoogleAnalytics getInstance(Context context)
  {
    if (instance == null)
    {
      instance = new GoogleAnalytics();
    }
    return instance;
  }

  public Tracker newTracker(String trackingId)
  {
    return new Tracker(this, trackingId);
  }

  public synchronized void setLocalDispatchPeriod(int seconds)
  {
    dispatchSeconds = seconds;
  }

  synchronized void queue(String hit)
  {
    pending.add(hit);
    if (dispatchSeconds <= 0)
    {
      dispatchLocalHits();
    }
    else if (pending.size() == 1)
    {
      handler.postDelayed(dispatch, dispatchSeconds * 1000L);
    }
  }

  synchronized void dispatchLocalHits()
  {
    handler.removeCallbacks(dispatch);
    for (String hit : pending)
    {
      Log.i("GA", hit);
    }
    pending.clear();
  }
}
