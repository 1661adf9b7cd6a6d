// Stand-in for AdMob's InterstitialAd (an ad service is not rebuilt here): with no ad network a
// load succeeds whenever an ad unit id is set, and showing a loaded ad closes it at once.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd
{
  static final int ERROR_CODE_INVALID_REQUEST = 1;

  final Handler handler = new Handler(Looper.getMainLooper());
  String adUnitId;
  AdListener listener = new AdListener() {};
  boolean loaded = false;

  public InterstitialAd(Context context)
  {
  }

  public void setAdUnitId(String adUnitId)
  {
    this.adUnitId = adUnitId;
  }

  public void setAdListener(AdListener listener)
  {
    this.listener = listener;
  }

  public void loadAd(AdRequest request)
  {
    handler.post(new Runnable()
    {
      @Override
      public void run()
      {
        // AdMob throws at loadAd when no id is set; here the load fails instead.
        if (adUnitId == null || adUnitId.length() == 0)
        {
          listener.onAdFailedToLoad(ERROR_CODE_INVALID_REQUEST);
        }
        else
        {
          loaded = true;
          listener.onAdLoaded();
        }
      }
    });
  }

  public void show()
  {
    if (loaded)
    {
      loaded = false;
      handler.post(new Runnable()
      {
        @Override
        public void run()
        {
          listener.onAdClosed();
        }
      });
    }
  }
}
