/*
 * Checks the Native bridge's device-side calls under Robolectric: the Play Services check dialog,
 * vibration and toasts, the text input dialog's callbacks, share and email intents, and device
 * facts such as version, meta-data, language, memory and TV mode.
 */
package dml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.UiModeManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NativeTest
{
  @Rule public final GameHost game = new GameHost();

  @Test
  public void missingPlayServicesShowAnErrorDialog()
  {
    Native.checkGooglePlay();
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertTrue(dialog.isShowing());
    // With no Play Services package installed, the dialog message is expected to say it is
    // missing.
    assertTrue(shadowOf(dialog).getMessage().toString().contains("missing"));

    PackageInfo services = new PackageInfo();
    services.packageName = "com.google.android.gms";
    shadowOf(game.activity.getPackageManager()).installPackage(services);
    Native.checkGooglePlay();
    // Once the package exists, the check must show no new dialog, so the latest one is still the
    // first.
    assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
  }

  @Test
  public void vibrateAndToast()
  {
    Native.vibrate();
    // The shadow vibrator records a 500 ms duration.
    assertEquals(500, shadowOf((Vibrator)game.activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    Native.toast("hi");
    assertEquals("hi", ShadowToast.getTextOfLatestToast());
  }

  /**
   * Opens the dialog for target Obj, checks its message and hint, and types Ann into the edit
   * field, which is the first child of the dialog's view.
   */
  static AlertDialog inputDialog(String negative)
  {
    Native.showInputDialog("Obj", "Name?", "your name", "OK", negative);
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("Name?", shadowOf(dialog).getMessage().toString());
    EditText edit = (EditText)((ViewGroup)shadowOf(dialog).getView()).getChildAt(0);
    assertEquals("your name", edit.getHint().toString());
    edit.setText("Ann");
    return dialog;
  }

  @Test
  public void inputDialogSendsTheTypedText() throws Exception
  {
    inputDialog("Cancel").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // Each button reports the typed text to Obj under its own method name.
    assertEquals("Ann", game.await("Obj.OnDialogPositive"));
    inputDialog("Cancel").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    assertEquals("Ann", game.await("Obj.OnDialogNegative"));
    // An empty negative label hides the negative button.
    assertEquals(View.GONE, inputDialog("").getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
  }

  Intent shared()
  {
    // Shares go through a chooser; the inner intent is read from its EXTRA_INTENT.
    Intent chooser = shadowOf(game.activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
  }

  @Test
  public void shareAndMailIntents() throws Exception
  {
    Native.shareText("text", "subject", "Share");
    Intent text = shared();
    assertEquals("text/plain", text.getType());
    assertEquals("subject", text.getStringExtra(Intent.EXTRA_SUBJECT));
    assertEquals("text", text.getStringExtra(Intent.EXTRA_TEXT));

    File image = File.createTempFile("shot", ".png");
    Files.write(image.toPath(), new byte[] { 1, 2, 3 });
    Native.shareImageFromFile(image.getPath(), "look", "subject", "Share");
    Uri stream = shared().getParcelableExtra(Intent.EXTRA_STREAM);
    File copy = new File(stream.getPath());
    // The image is shared as a copy named share.png with the same three bytes.
    assertEquals("share.png", copy.getName());
    assertEquals(3, copy.length());

    Native.shareImageFromFile("/no/such/file.png", "look", "subject", "Share");
    // A missing source file shows a toast, yet a chooser is still started.
    assertEquals("Failed to create a temporary file", ShadowToast.getTextOfLatestToast());
    assertNotNull(shared());

    Native.sendEmail("a@b.c", "", "body");
    Intent mail = shadowOf(game.activity).getNextStartedActivity();
    assertEquals(Uri.parse("mailto:a@b.c"), mail.getData());
    // An empty subject adds no subject extra, and later a null body adds no text extra.
    assertFalse(mail.hasExtra(Intent.EXTRA_SUBJECT));
    assertEquals("body", mail.getStringExtra(Intent.EXTRA_TEXT));
    Native.sendEmail("a@b.c", "Hi", null);
    mail = shadowOf(game.activity).getNextStartedActivity();
    assertEquals("Hi", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    assertNull(mail.getStringExtra(Intent.EXTRA_TEXT));
  }

  @Test
  public void deviceFacts() throws Exception
  {
    // The test app's version name is expected as 1.0, and a missing meta-data key returns the
    // given default.
    assertEquals("1.0", Native.getVersionString());
    assertEquals("def", Native.getMetaData("store", "def"));
    Bundle meta = new Bundle();
    meta.putString("store", "play");
    // Puts meta-data into the installed package info so that getMetaData finds it instead of the
    // default.
    shadowOf(game.activity.getPackageManager()).getInternalMutablePackageInfo(game.activity.getPackageName())
      .applicationInfo.metaData = meta;
    assertEquals("play", Native.getMetaData("store", "def"));

    Locale before = Locale.getDefault();
    Locale.setDefault(Locale.FRANCE);
    assertEquals("fr", Native.getSystemLanguage());
    // Restores the default locale so later tests see the original one.
    Locale.setDefault(before);

    ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
    memory.totalMem = 3L * 1024 * 1024 * 1024;
    shadowOf((ActivityManager)game.activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
    // 3 × 1024 × 1024 × 1024 bytes divided by 1024 × 1024 gives the expected 3072.
    assertEquals(3072, Native.getDeviceMemory());

    assertFalse(Native.isTv());
    // Switching the UI mode to television makes isTv true.
    shadowOf((UiModeManager)game.activity.getSystemService(Context.UI_MODE_SERVICE))
      .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
    assertTrue(Native.isTv());
  }
}
