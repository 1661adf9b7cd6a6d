// Stand-in for AdMob's AdSize (an ad service is not rebuilt here): a banner's size in dp, where a
// width of FULL_WIDTH spans the screen.
package com.google.android.gms.ads;

public final class AdSize
{
  static final int FULL_WIDTH = -1;

  public static final AdSize BANNER = new AdSize(320, 50);
  /**
   * AdMob's smart banner height varies with the screen.
   */
  public static final AdSize SMART_BANNER = new AdSize(FULL_WIDTH, 50);

  final int width;
  final int height;

  AdSize(int width, int height)
  {
    this.width = width;
    this.height = height;
  }
}
