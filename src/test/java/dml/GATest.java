/*
 * Checks the hits the GA bridge logs under the GA tag, one map string per hit, and how
 * uncaught-exception reporting is installed around an existing default handler.
 */
package dml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.android.gms.analytics.Tracker;

import java.time.Duration;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GATest
{
  @Rule public final GameHost game = new GameHost();

  static List<String> hits()
  {
    return GameHost.logs("GA");
  }

  @Test
  public void hitsCarryTheFieldsThatWereSet()
  {
    Tracker t = GA.newTracker("UA-1");
    GA.set(t, "screen", "Menu");
    GA.sendScreenView(t);
    // Setting the screen to an empty value drops it from the following hits.
    GA.set(t, "screen", "");
    // The empty label and zero value are left out of the event, as the expected list shows.
    GA.sendEvent(t, "game", "start", "", 0);
    GA.sendEvent(t, "game", "win", "level1", 5);
    // One ecommerce call yields a transaction hit and an item hit; tax and shipping come out as
    // 0.0 and quantity as 1.
    GA.sendEcommerce(t, "T1", "shop", "gem", "Gem", 1.5, "EUR", "");
    // The empty third argument is absent from the timing hit.
    GA.sendTiming(t, "load", 120, "", "menu");
    // The flag stays on the tracker and shows up in the next hit.
    GA.setAdvertisingIdCollection(t, true);
    GA.sendException(t, "oops", false);
    assertEquals(List.of(
      "{trackingId=UA-1, screen=Menu, type=screenview}",
      "{trackingId=UA-1, type=event, category=game, action=start}",
      "{trackingId=UA-1, type=event, category=game, action=win, label=level1, value=5}",
      "{trackingId=UA-1, type=transaction, transactionId=T1, affiliation=shop, revenue=1.5, tax=0.0, shipping=0.0, currencyCode=EUR}",
      "{trackingId=UA-1, type=item, transactionId=T1, sku=gem, name=Gem, price=1.5, quantity=1, currencyCode=EUR}",
      "{trackingId=UA-1, type=timing, category=load, value=120, label=menu}",
      "{trackingId=UA-1, advertisingIdCollection=true, type=exception, description=oops, fatal=false}"),
      hits());

    // The dispatch interval is whole seconds: 2.9 dispatches after 2.
    GA.setDispatchInterval(2.9);
    GA.sendSocialInteraction(t, "net", "like", "post");
    // The social hit is held back: there are still seven hits until two seconds of main-looper
    // time pass.
    assertEquals(7, hits().size());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    assertEquals(8, hits().size());
    // Resets the static interval, which the rule's before() does not reset.
    GA.setDispatchInterval(0);
  }

  @Test
  public void uncaughtExceptionsAreReportedAfterTheFirstTracker()
  {
    final Throwable[] passedOn = new Throwable[1];
    Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
    Thread.UncaughtExceptionHandler previous = new Thread.UncaughtExceptionHandler()
    {
      @Override
      public void uncaughtException(Thread thread, Throwable error)
      {
        passedOn[0] = error;
      }
    };
    Thread.setDefaultUncaughtExceptionHandler(previous);
    try
    {
      // Before any tracker exists nothing is installed; the first newTracker installs a reporter,
      // and a second call does not wrap it again.
      GA.trackUncaughtExceptions();
      assertSame(previous, Thread.getDefaultUncaughtExceptionHandler());
      GA.newTracker("UA-2");
      Thread.UncaughtExceptionHandler reporter = Thread.getDefaultUncaughtExceptionHandler();
      assertNotSame(previous, reporter);
      GA.trackUncaughtExceptions();
      assertSame(reporter, Thread.getDefaultUncaughtExceptionHandler());

      RuntimeException boom = new RuntimeException("boom");
      // The reporter is expected to send a fatal exception hit with the throwable's text, then
      // pass the error to the handler it replaced.
      reporter.uncaughtException(Thread.currentThread(), boom);
      String hit = hits().get(0);
      assertTrue(hit, hit.startsWith("{trackingId=UA-2, type=exception, description=java.lang.RuntimeException: boom"));
      assertTrue(hit, hit.endsWith("fatal=true}"));
      assertSame(boom, passedOn[0]);
    }
    finally
    {
      // Restores the JVM-wide default handler even if an assertion fails.
      Thread.setDefaultUncaughtExceptionHandler(original);
    }
  }
}
