/*
 * Exposes static AdMob banner and interstitial controls to a Unity game, keeping all ad state in
 * static fields shared by every call. The setters only store values; the views are created and
 * changed on the UI thread through Activity.runOnUiThread. The banner is created and loaded on the
 * first showBanner call, and after that it is only made visible or gone and resumed or paused,
 * with its gravity taken from banner_pos_. preloadInterstitial creates and loads the interstitial,
 * and its load callback marks it ready. showInterstitial shows it only once it is ready, and
 * closing it starts a reload and notifies the Unity object named by GAMEOBJECT_NAME.
 */
package dml;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.unity3d.player.UnityPlayer;

// ads (admob)

public class Ads
{
  /**
   * Name of the Unity object that receives the OnInterstitialClosed message.
   */
  final static String GAMEOBJECT_NAME = "DML_ADS";

  /**
   * While null, requests are built without a test device.
   */
  static String test_device_id_ = null;

  /**
   * Read only when the banner view is first created, so a change after the first showBanner does
   * not affect the existing view.
   */
  static String banner_id_ = null;
  static AdView banner_ = null;
  /**
   * Like banner_id_, this applies only when the banner view is created.
   */
  static AdSize banner_size_ = AdSize.BANNER;
  static int banner_pos_ = 0;  // 0:Center Top  1:Left Top  2:Right Top  3:Center Bottom  4:Left Bottom  5:Right Bottom

  static String interstitial_id_ = null;
  static InterstitialAd interstitial_ = null;
  /**
   * Set true by onAdLoaded and false when a load starts or the ad closes; showInterstitial shows
   * only while it is true.
   */
  static boolean interstitial_ready_ = false;
  
  public static void setTestDevice(final String device_id)
  {
    test_device_id_ = device_id;
  }

  /**
   * Builds a fresh request on each call, so a test device set later applies to every load after
   * that.
   */
  static AdRequest newAdRequest()
  {
    AdRequest.Builder b = new AdRequest.Builder();
    if (test_device_id_ != null)
    {
      b.addTestDevice(test_device_id_);    
    }
    return b.build();
  }

  public static void setBannerId(final String banner_id)
  {
    banner_id_ = banner_id;
  }

  /**
   * Sizes 2 and 3 select SMART_BANNER; every other value, including 0, 1 and negatives, selects
   * the standard BANNER.
   */
  public static void setBannerSize(final int size)
  {
    switch (size)
    {
      case 2:
      case 3:
        banner_size_ = AdSize.SMART_BANNER;
        break;

      default:
        banner_size_ = AdSize.BANNER;
        break;
    }
  }

  /**
   * Dereferences banner_, so it must run on the UI thread after the banner exists. The row comes
   * from pos < 3 and the column from pos % 3, so pos 4 gives BOTTOM|LEFT. Values outside 0..5
   * still map: 7 acts like 4, and -1 gives top and center because -1 % 3 is -1.
   */
  public static void updateBannerPos()
  {
    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
      FrameLayout.LayoutParams.WRAP_CONTENT,
      FrameLayout.LayoutParams.WRAP_CONTENT);
    int gravity;
    if (banner_pos_ < 3)
    {
      gravity = Gravity.TOP;
    }
    else
    {
      gravity = Gravity.BOTTOM;
    }
    int h = banner_pos_ % 3;
    if (h == 1)
    {
      gravity |= Gravity.LEFT;
    }
    else if (h == 2)
    {
      gravity |= Gravity.RIGHT;
    }
    else
    {
      gravity |= Gravity.CENTER_HORIZONTAL;
    }
    lp.gravity = gravity;
    banner_.setLayoutParams(lp);
  }  

  public static void setBannerPos(final int pos)
  {
    // 0:Top Center  1:Top Left  2:Top Right  3:Bottom Center  4:Bottom Left  5:Bottom Right
    banner_pos_ = pos;
    // With no banner yet, the position is only stored, and showBanner applies it when it creates
    // the view.
    if (banner_ != null)
    {
      UnityPlayer.currentActivity.runOnUiThread(new Runnable()
      {
        @Override
        public void run()
        {
          updateBannerPos();
        }
      });
    }
  }

  public static void showBanner()
  {
    final Activity activity = UnityPlayer.currentActivity;
    activity.runOnUiThread(new Runnable() 
    {
      @Override
      public void run()
      {
        if (banner_ == null)
        {
          banner_ = new AdView(activity);
          banner_.setBackgroundColor(android.graphics.Color.TRANSPARENT);
          banner_.setAdUnitId(banner_id_);
          banner_.setAdSize(banner_size_);
          // The view is added with plain wrap-content params, and updateBannerPos then replaces
          // them to set the gravity.
          activity.addContentView(banner_, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, 
            FrameLayout.LayoutParams.WRAP_CONTENT));
          updateBannerPos();
          // A throwing loadAd is ignored, and the view stays added without an ad.
          try
          {
            banner_.loadAd(newAdRequest());
          }
          catch (Throwable e)
          {
          }
        }
        else
        {
          // Later calls reuse the existing view without a new load; resume undoes the pause from
          // hideBanner.
          banner_.setVisibility(View.VISIBLE);
          banner_.resume();
        }
      }
    });
  }

  public static void hideBanner()
  {
    final Activity activity = UnityPlayer.currentActivity;
    activity.runOnUiThread(new Runnable() 
    {
      @Override
      public void run()
      {
        if (banner_ != null)
        {
          // GONE also removes the banner from layout, and pause halts the view until showBanner
          // resumes it.
          banner_.setVisibility(View.GONE);
          banner_.pause();
        }
      }
    });
  }

  public static void setInterstitialId(final String interstitial_id)
  {
    interstitial_id_ = interstitial_id;
  }

  public static void preloadInterstitial()
  {
    final Activity activity = UnityPlayer.currentActivity;
    activity.runOnUiThread(new Runnable() 
    {
      @Override
      public void run()
      {
        // Does nothing while an interstitial object exists, so repeated calls do not start a
        // second load.
        if (interstitial_ == null)
        {
          interstitial_ = new InterstitialAd(activity);
          interstitial_.setAdUnitId(interstitial_id_);
          interstitial_.setAdListener(new AdListener()
          {
            @Override
            public void onAdLoaded()
            {
              interstitial_ready_ = true;
            }

            @Override
            public void onAdClosed()
            {
              // Reloads the same object after each close, so the next show needs no new preload.
              interstitial_ready_ = false;
              try
              {
                interstitial_.loadAd(newAdRequest());
              }
              catch (Throwable e)
              {
              }
              UnityPlayer.UnitySendMessage(GAMEOBJECT_NAME, "OnInterstitialClosed", "");
            }

            @Override
            public void onAdFailedToLoad(int errorCode)
            {
              // Clearing the reference lets the next preloadInterstitial or showInterstitial start
              // over with a new object.
              interstitial_ = null;
            }
          });
          interstitial_ready_ = false;
          try
          {
            interstitial_.loadAd(newAdRequest());
          }
          catch (Throwable e)
          {
            interstitial_ = null;
          }
        }
      }
    });
  }

  /**
   * Returns true only when a show was posted to the UI thread. With no interstitial it starts a
   * preload and returns false. With one that is still loading it does nothing and returns false.
   */
  public static boolean showInterstitial()
  {
    boolean result = false;
    if (interstitial_ == null)
    {
      preloadInterstitial();
    }
    else if (interstitial_ready_)
    {
      final Activity activity = UnityPlayer.currentActivity;
      activity.runOnUiThread(new Runnable() 
      {
        @Override
        public void run()
        {
          interstitial_.show();
        }
      });
      result = true;
    }
    return result;
  }

}
