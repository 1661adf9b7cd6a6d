/*
 * Checks OverrideActivity as GameHost launches it. It becomes UnityPlayer.currentActivity and
 * leaves the system bars alone by default. It turns immersive mode on at start only when its
 * activity meta-data sets immersive_mode, and turns it on again when the bars come back.
 * Native.setImmersiveMode applies the same flags on demand.
 */
package dml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import com.unity3d.player.UnityPlayer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OverrideActivityTest
{
  /**
   * The three flags immersive mode sets; tests mask visibility with them so other flags do not
   * affect the checks.
   */
  static final int IMMERSIVE = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

  @Rule public final GameHost game = new GameHost();

  @Test
  public void launchSetsTheCurrentActivity()
  {
    assertSame(game.activity, UnityPlayer.currentActivity);
    assertEquals(0, game.activity.getWindow().getDecorView().getSystemUiVisibility() & IMMERSIVE);
  }

  @Test
  public void immersiveModeIsSetOnStartAndWhenTheBarsComeBack() throws Exception
  {
    PackageManager pm = game.activity.getPackageManager();
    // The meta-data is written into the package manager's record before a new activity is started,
    // since it is read at start.
    ActivityInfo info = pm.getActivityInfo(game.activity.getComponentName(), PackageManager.GET_META_DATA);
    info.metaData = new Bundle();
    info.metaData.putBoolean("immersive_mode", true);
    shadowOf(pm).addOrUpdateActivity(info);

    View decor = GameHost.start().getWindow().getDecorView();
    assertEquals(IMMERSIVE, decor.getSystemUiVisibility() & IMMERSIVE);

    // Clearing the flags and dispatching the change imitates the bars coming back; idling the main
    // looper lets the queued re-hide run before the check.
    decor.setSystemUiVisibility(0);
    decor.dispatchSystemUiVisibilityChanged(0);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(IMMERSIVE, decor.getSystemUiVisibility() & IMMERSIVE);
  }

  @Test
  public void setImmersiveModeSetsTheFlagsOnDemand()
  {
    Native.setImmersiveMode();
    assertEquals(IMMERSIVE, game.activity.getWindow().getDecorView().getSystemUiVisibility() & IMMERSIVE);
  }
}
