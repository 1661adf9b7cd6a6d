// Stand-in for AdMob's banner AdView (an ad service is not rebuilt here): it takes its AdSize on
// screen and, once loaded, draws a plain placeholder that it refreshes until paused.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

public class AdView extends View
{
  static final long REFRESH_MILLIS = 60000;

  String adUnitId;
  AdSize adSize;
  boolean loaded = false;
  final Runnable refresh = new Runnable()
  {
    @Override
    public void run()
    {
      invalidate();
      postDelayed(this, REFRESH_MILLIS);
    }
  };

  public AdView(Context context)
  {
    super(context);
  }

  public void setAdUnitId(String adUnitId)
  {
    this.adUnitId = adUnitId;
  }

  public void setAdSize(AdSize adSize)
  {
    this.adSize = adSize;
  }

  /**
   * This stub ignores the request and fetches nothing; it has no setAdListener, unlike AdMob's
   * AdView, which loads an ad over the network and reports the outcome to its AdListener.
   */
  public void loadAd(AdRequest request)
  {
    if (adUnitId == null || adSize == null)
    {
      throw new IllegalStateException("The ad unit id and ad size must be set before loadAd.");
    }
    loaded = true;
    resume();
  }

  public void pause()
  {
    removeCallbacks(refresh);
  }

  public void resume()
  {
    removeCallbacks(refresh);
    if (loaded)
    {
      post(refresh);
    }
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {
    if (adSize == null)
    {
      setMeasuredDimension(0, 0);
      return;
    }
    float density = getResources().getDisplayMetrics().density;
    int width = adSize.width == AdSize.FULL_WIDTH
      ? getResources().getDisplayMetrics().widthPixels
      : Math.round(adSize.width * density);
    setMeasuredDimension(width, Math.round(adSize.height * density));
  }

  @Override
  protected void onDraw(Canvas canvas)
  {
    if (loaded)
    {
      canvas.drawColor(Color.rgb(0xff, 0xc1, 0x07));
    }
  }
}
