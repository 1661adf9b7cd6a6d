/*
 * Wraps Google Analytics for a Unity game: the GoogleAnalytics instance for the current activity
 * is fetched on first use, and hits of each kind are built and sent through a caller-supplied
 * Tracker. Empty strings and a zero event value are left off the hits. The first tracker created
 * becomes defaultTracker, and the uncaught-exception reporter uses it. trackUncaughtExceptions may
 * run before any tracker exists: it then sets needInstallReporter, and newTracker installs the
 * reporter when that first tracker appears.
 */
package dml;

import android.app.Activity;

import com.google.android.gms.analytics.ExceptionReporter;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.unity3d.player.UnityPlayer;

// Google Analytics

public class GA
{
  /**
   * Fetched once by getGA and reused.
   */
  static GoogleAnalytics ga;
  static Tracker defaultTracker = null;

  /**
   * Default handler in place before installation; the ExceptionReporter is built with it.
   */
  static Thread.UncaughtExceptionHandler savedExceptionHandler;
  /**
   * Non-null once the reporter is installed, which stops it from being installed a second time.
   */
  static Thread.UncaughtExceptionHandler currentExceptionHandler;
  static boolean needInstallReporter = false;

  static GoogleAnalytics getGA()
  {
    if (ga == null)
    {
      Activity activity = UnityPlayer.currentActivity;
      ga = GoogleAnalytics.getInstance(activity);
    }
    return ga;
  }

  public static Tracker newTracker(final String tracker_id)
  {  
    GoogleAnalytics ga = getGA();
    Tracker t = ga.newTracker(tracker_id);
    
    // Only the first tracker becomes the default, and later trackers never replace it.
    if (defaultTracker == null)
    {
      defaultTracker = t;
      if (needInstallReporter)
      {
        installUncaughtExceptionReporter();
      }
    }
    return t;
  }

  /**
   * Value must not be null, since length() is called on it.
   */
  public static void set(Tracker tracker, String key, String value)
  {
    // empty => null
    if (value.length() != 0)
      tracker.set(key, value);
    else
      tracker.set(key, null);      
  }
  
  public static void sendScreenView(Tracker tracker)
  {
    tracker.send(new HitBuilders.ScreenViewBuilder().build());
  }
  
  public static void sendEvent(
    Tracker tracker,
    String category, 
    String action, 
    String label, 
    long value)
  {
    HitBuilders.EventBuilder event = new HitBuilders.EventBuilder();
    event.setCategory(category);
    event.setAction(action);

    // An empty label or a value of 0 leaves that field off the hit, so an event value of exactly 0
    // is never sent.
    if (label.length() != 0)
      event.setLabel(label);
    if (value != 0)
      event.setValue(value);

    tracker.send(event.build());
  }

  public static void sendEcommerce(
    Tracker tracker,
    String transaction_id,
    String affiliation,
    String sku,
    String name,
    double price,
    String currency,
    String category)
  {
    HitBuilders.TransactionBuilder transaction;
    HitBuilders.ItemBuilder item;
    // Sends one transaction and one item sharing transaction_id. For example, price 0.99 gives
    // revenue 0.99 with zero tax and shipping, and one item priced 0.99 with quantity 1.
    transaction = new HitBuilders.TransactionBuilder().
      setTransactionId(transaction_id).
      setAffiliation(affiliation).
      setRevenue(price).
      setTax(0).
      setShipping(0).
      setCurrencyCode(currency);
    item = new HitBuilders.ItemBuilder().
      setTransactionId(transaction_id).
      setSku(sku).
      setName(name).
      setPrice(price).
      setQuantity(1).
      setCurrencyCode(currency);
    if (category.length() != 0)
      item.setCategory(category);

    // The transaction hit is sent before its item hit.
    tracker.send(transaction.build());
    tracker.send(item.build());
  }

  public static void sendSocialInteraction(
    Tracker tracker,
    String network,
    String action,
    String target)
  {
    HitBuilders.SocialBuilder social = new HitBuilders.SocialBuilder()
      .setNetwork(network)
      .setAction(action)
      .setTarget(target);
    tracker.send(social.build());    
  }

  public static void sendTiming(
    Tracker tracker,
    String category,
    long value,
    String name,
    String label)
  {
    HitBuilders.TimingBuilder timing = new HitBuilders.TimingBuilder()
      .setCategory(category)
      .setValue(value);
    // The name becomes the timing variable; an empty name or label is left off.
    if (name.length() != 0)
      timing.setVariable(name);
    if (label.length() != 0)
      timing.setLabel(label);
    tracker.send(timing.build());    
  }

  public static void sendException(
    Tracker tracker,
    String description,
    boolean fatal)
  {
    HitBuilders.ExceptionBuilder e = new HitBuilders.ExceptionBuilder()
      .setDescription(description)
      .setFatal(fatal);
    tracker.send(e.build());
  }

  public static void setAdvertisingIdCollection(Tracker tracker, boolean allow)
  {
    tracker.enableAdvertisingIdCollection(allow);
  }

  public static void installUncaughtExceptionReporter()
  {
    if (currentExceptionHandler == null)
    {
      Activity activity = UnityPlayer.currentActivity;
      // The saved handler goes to ExceptionReporter so that, after a report, crashes still pass to
      // the previous handler.
      savedExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
      currentExceptionHandler = new ExceptionReporter(
        defaultTracker, savedExceptionHandler, activity);
      Thread.setDefaultUncaughtExceptionHandler(currentExceptionHandler);
      needInstallReporter = false;
    }
  }

  public static void trackUncaughtExceptions()
  {
    if (defaultTracker == null)
      needInstallReporter = true;
    else
      installUncaughtExceptionReporter();
  }

  public static void setDispatchInterval(double interval)
  {
    GoogleAnalytics ga = getGA();
    // The cast truncates toward zero, so 2.9 becomes a period of 2.
    ga.setLocalDispatchPeriod((int)interval);
  }
}
