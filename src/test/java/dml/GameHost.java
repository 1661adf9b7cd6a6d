/*
 * Works as a JUnit rule. before() puts the static fields of the Ads, GA, IAP and Notification
 * bridges back to their start values, since those fields outlive each test in the same JVM, and
 * then builds a fresh activity. settle and await both drive the main looper by hand, because
 * Robolectric runs posted work only when the looper is idled. await keeps a cursor into the logged
 * messages, so each message is consumed once and in order.
 */
package dml;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import com.google.android.gms.ads.AdSize;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

/**
 * Plays the game's part in a test: clears the bridges' state, launches OverrideActivity, and reads
 * the messages sent to Unity in order.
 */
public class GameHost extends ExternalResource
{
  OverrideActivity activity;
  /**
   * Index of the first Unity message not yet passed by await.
   */
  int seen = 0;

  @Override
  protected void before()
  {
    Ads.test_device_id_ = Ads.banner_id_ = Ads.interstitial_id_ = null;
    Ads.banner_ = null;
    Ads.banner_size_ = AdSize.BANNER;
    Ads.banner_pos_ = 0;
    Ads.interstitial_ = null;
    Ads.interstitial_ready_ = false;
    GA.defaultTracker = null;
    GA.savedExceptionHandler = GA.currentExceptionHandler = null;
    GA.needInstallReporter = false;
    IAP.helper = null;
    IAP.inventory = null;
    IAP.product_ids.clear();
    Notification.listener = null;
    Notification.local_notification = Notification.remote_notification = null;
    activity = start();
  }

  static OverrideActivity start()
  {
    // setup() takes the activity through create, start and resume.
    return Robolectric.buildActivity(OverrideActivity.class).setup().get();
  }

  /** Runs the main looper until idle while background tasks still run, for at most 3 s. */
  static void settle() throws InterruptedException
  {
    // The cast gives access to the active-thread count and the queue.
    ThreadPoolExecutor pool = (ThreadPoolExecutor)AsyncTask.THREAD_POOL_EXECUTOR;
    long end = System.currentTimeMillis() + 3000;
    do
    {
      shadowOf(Looper.getMainLooper()).idle();
      // Gives pool threads time to finish before the next check.
      Thread.sleep(20);
    } while ((pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) && System.currentTimeMillis() < end);
    // Runs the callbacks posted by the last task to finish.
    shadowOf(Looper.getMainLooper()).idle();
  }

  static List<String> messages()
  {
    return logs("Unity");
  }

  static List<String> logs(String tag)
  {
    List<String> out = new ArrayList<String>();
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
    {
      out.add(item.msg);
    }
    return out;
  }

  /** Waits for the next message to "Object.Method" and returns its text. */
  String await(String target) throws InterruptedException
  {
    long end = System.currentTimeMillis() + 5000;
    while (true)
    {
      shadowOf(Looper.getMainLooper()).idle();
      List<String> all = messages();
      for (int i = seen; i < all.size(); i++)
      {
        // Messages read "Object.Method: text"; e.g. for Shop.IapReady the message "Shop.IapReady:
        // ok" returns "ok".
        if (all.get(i).startsWith(target + ": "))
        {
          // Messages passed over on the way, for any target, are not searched again.
          seen = i + 1;
          return all.get(i).substring(target.length() + 2);
        }
      }
      if (System.currentTimeMillis() > end)
        throw new AssertionError("no " + target + " after " + all.subList(seen, all.size()));
      Thread.sleep(10);
    }
  }
}
