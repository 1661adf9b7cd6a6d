/*
 * Tests local and remote notifications end to end under Robolectric, through the activity the
 * GameHost rule launches. Local ones are scheduled as alarms, fired by hand and then looked up in
 * the shadow NotificationManager by id. Remote ones arrive as broadcasts. In both cases a tap is
 * replayed by starting OverrideActivity with the tap's saved intent, and the test awaits the JSON
 * payload that reaches the game object named in Notification.setup. A tap that comes in before
 * setup must be held and delivered once setup runs.
 */
package dml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest
{
  @Rule public final GameHost game = new GameHost();

  /**
   * The shadow of the activity's NotificationManager, so tests can look up posted notifications by
   * id and count them.
   */
  ShadowNotificationManager notifications()
  {
    return shadowOf((NotificationManager)game.activity.getSystemService(Context.NOTIFICATION_SERVICE));
  }

  /** The intent a tap on notification id sends. */
  Intent tap(int id)
  {
    // Unwraps the content PendingIntent of the notification posted under id and returns the intent
    // it would send, which is what a tap delivers.
    return shadowOf(notifications().getNotification(id).contentIntent).getSavedIntent();
  }

  @Test
  public void localNotificationIsScheduledPostedAndReported() throws Exception
  {
    ShadowAlarmManager alarms = shadowOf((AlarmManager)game.activity.getSystemService(Context.ALARM_SERVICE));
    // Scheduling "daily" a second time replaces this first schedule of the same name, so with
    // "other" only two alarms are counted below.
    Notification.schedule("daily", 30, "Old", "{\"gold\":1}");
    // Keys starting with an underscore steer the notification: _title becomes its title and _nid
    // its id (2, looked up below). The other keys, gold and vip, come back in the tap payload.
    Notification.schedule("daily", 60, "Come back", "{\"_title\":\"Reward\",\"_nid\":2,\"gold\":5,\"vip\":true}");
    Notification.schedule("other", 10, "Other", "");
    assertEquals(2, alarms.getScheduledAlarms().size());
    Notification.cancel("other");
    assertEquals(1, alarms.getScheduledAlarms().size());
    ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
    // The delay is given in seconds on the elapsed-realtime clock with wakeup: 60 becomes
    // elapsedRealtime() + 60000 ms, which assumes the clock has not moved since scheduling.
    assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
    assertEquals(SystemClock.elapsedRealtime() + 60000, alarm.getTriggerAtMs());

    // Firing delivers the alarm's intent; settling afterwards lets the posting work run before the
    // notification is read.
    alarms.fireAlarm(alarm);
    GameHost.settle();
    android.app.Notification posted = notifications().getNotification(2);
    assertEquals("Reward", posted.extras.getString(android.app.Notification.EXTRA_TITLE));
    assertEquals("Come back", posted.extras.getString(android.app.Notification.EXTRA_TEXT));
    // The small icon expected is the app's own icon from its ApplicationInfo.
    assertEquals(game.activity.getApplicationInfo().icon, posted.getSmallIcon().getResId());
    // Sound is checked as a bit in the defaults mask, not as a sound URI.
    assertTrue((posted.defaults & android.app.Notification.DEFAULT_SOUND) != 0);

    // A tap before setup is kept until setup, then reported with the extras, the mode left out.
    Robolectric.buildActivity(OverrideActivity.class, tap(2)).setup();
    // Nothing reaches the game until setup names the receiving object.
    assertTrue(GameHost.messages().isEmpty());
    Notification.setup("Obj", false, "");
    // The event name is the object given to setup joined to EventLocalNotification.
    JSONObject payload = new JSONObject(game.await("Obj.EventLocalNotification"));
    assertEquals(5, payload.getInt("gold"));
    assertTrue(payload.getBoolean("vip"));
    // The shown text comes back under _msg next to the extras.
    assertEquals("Come back", payload.getString("_msg"));
    assertFalse(payload.has("_mode"));

    // With a url the tap opens it; the title falls back to the app's label.
    Notification.schedule("news", 1, "Read", "{\"_url\":\"https://example.com/\"}");
    // Fires the alarm due soonest, the one-second "news" alarm.
    alarms.fireAlarm(alarms.peekNextScheduledAlarm());
    GameHost.settle();
    // With no _title and no _nid, the title is the app's label and the id defaults to 0.
    assertEquals("DML Plugin", notifications().getNotification(0).extras.getString(android.app.Notification.EXTRA_TITLE));
    assertEquals(Intent.ACTION_VIEW, tap(0).getAction());
  }

  @Test
  public void remoteNotificationRegistersPostsAndReports() throws Exception
  {
    // Turning remote notifications on reports readiness to the object; the payload starts with
    // "dml.plugin:" followed by the second argument.
    Notification.setup("Obj", true, "1234");
    assertTrue(game.await("Obj.EventRemoteNotificationReady").startsWith("dml.plugin:1234:"));

    File picture = new File("src/main/res/drawable/app_icon.png");
    // Imitates a cloud message: the RECEIVE action with category dml.plugin and string extras.
    // _picture is a file URI to a PNG in the project's resources, and it is expected to become the
    // large icon.
    Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("dml.plugin")
      .putExtra("_msg", "Sale").putExtra("_picture", picture.toURI().toString());
    game.activity.sendBroadcast(message);
    GameHost.settle();
    // With no _nid the notification lands under id 0.
    android.app.Notification posted = notifications().getNotification(0);
    assertEquals("Sale", posted.extras.getString(android.app.Notification.EXTRA_TEXT));
    assertNotNull(posted.getLargeIcon());

    Robolectric.buildActivity(OverrideActivity.class, tap(0)).setup();
    // Tapping a remote notification reports through EventRemoteNotification and carries the same
    // _msg.
    assertEquals("Sale", new JSONObject(game.await("Obj.EventRemoteNotification")).getString("_msg"));

    // Other message types post nothing; a picture that can't be read still posts.
    game.activity.sendBroadcast(new Intent(message).putExtra("message_type", "deleted_messages").putExtra("_nid", 3));
    game.activity.sendBroadcast(new Intent(message).putExtra("_picture", "file:/no/such.png").putExtra("_nid", 4));
    GameHost.settle();
    // Only ids 0 and 4 are posted; the deleted_messages broadcast under _nid 3 leaves nothing.
    assertEquals(2, notifications().size());
    assertEquals("Sale", notifications().getNotification(4).extras.getString(android.app.Notification.EXTRA_TEXT));
  }
}
