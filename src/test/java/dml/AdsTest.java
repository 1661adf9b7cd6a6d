/*
 * Drives the Ads bridge through a Robolectric activity. A banner is attached to the content view,
 * repositioned, moved from a non-UI thread, hidden and shown. An interstitial is loaded, shown,
 * closed and reloaded, including after a failed load.
 */
package dml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdsTest
{
  @Rule public final GameHost game = new GameHost();

  /**
   * Reads the gravity carried by the banner's FrameLayout params, which is how each position is
   * checked.
   */
  static int gravity()
  {
    return ((FrameLayout.LayoutParams)Ads.banner_.getLayoutParams()).gravity;
  }

  @Test
  public void bannerIsPlacedHiddenAndShownAgain() throws Exception
  {
    Ads.setTestDevice("device");
    Ads.setBannerId("banner");
    Ads.setBannerSize(2);
    Ads.setBannerPos(4);
    Ads.showBanner();
    assertSame(game.activity.findViewById(android.R.id.content), Ads.banner_.getParent());
    assertEquals(Gravity.BOTTOM | Gravity.LEFT, gravity());
    Ads.setBannerPos(2);
    assertEquals(Gravity.TOP | Gravity.RIGHT, gravity());
    Ads.setBannerPos(3);
    assertEquals(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, gravity());

    // The game calls from its own thread; the view is moved on the UI thread.
    GameHost.settle();
    // Collects any throwable from the other thread, since a failure there would not fail the test
    // by itself.
    final Throwable[] thrown = new Throwable[1];
    Thread script = new Thread(new Runnable()
    {
      @Override
      public void run()
      {
        try
        {
          Ads.setBannerPos(5);
        }
        catch (Throwable e)
        {
          thrown[0] = e;
        }
      }
    });
    script.start();
    script.join();
    // Runs the UI-thread work that the call from the script thread posted.
    GameHost.settle();
    assertNull(thrown[0]);
    assertEquals(Gravity.BOTTOM | Gravity.RIGHT, gravity());

    Ads.hideBanner();
    assertEquals(View.GONE, Ads.banner_.getVisibility());
    Ads.showBanner();
    assertEquals(View.VISIBLE, Ads.banner_.getVisibility());
  }

  @Test
  public void interstitialShowsOnceLoadedAndReloadsWhenClosed() throws Exception
  {
    Ads.setInterstitialId("interstitial");
    // Both calls return false while the first load is pending; idling the main looper lets it
    // finish.
    assertFalse(Ads.showInterstitial());
    assertFalse(Ads.showInterstitial());
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(Ads.showInterstitial());
    // The close is reported with empty text, and the next show already succeeds.
    assertEquals("", game.await("DML_ADS.OnInterstitialClosed"));
    assertTrue(Ads.showInterstitial());

    // A failed load drops the ad, and the next show starts a new load.
    Ads.interstitial_ = null;
    // With no ad and no id the preload is expected to fail, and that failure must leave
    // interstitial_ null.
    Ads.setInterstitialId(null);
    Ads.preloadInterstitial();
    shadowOf(Looper.getMainLooper()).idle();
    assertNull(Ads.interstitial_);
    assertFalse(Ads.showInterstitial());
    assertNotNull(Ads.interstitial_);
  }
}
