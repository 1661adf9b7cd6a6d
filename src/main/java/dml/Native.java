/*
 * Static bridge methods that the game calls to use Android features. They cover a Play services
 * check, vibration, toasts, a text-input dialog, share and mail intents, and queries for version,
 * manifest meta-data, language, memory and TV mode. Each method reaches the foreground activity
 * through UnityPlayer.currentActivity. Work that touches views or dialogs is posted with
 * runOnUiThread, so the caller's thread need not be the UI thread. The input dialog returns its
 * result later, by UnitySendMessage to a named game object, instead of returning a value.
 */
package dml;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.UiModeManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.util.TypedValue;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.Locale;

public class Native
{
	/**
	 * Log tag for the warning written when vibration fails.
	 */
	static final String TAG = "dml.native";

	/**
	 * On any result other than SUCCESS, the Play services library shows its own error dialog for
	 * that result code; 1000 is the request code that dialog uses if it starts another activity.
	 */
	public static void checkGooglePlay() {
		final Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run() {
				int res = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
				if (res != ConnectionResult.SUCCESS) {
					GooglePlayServicesUtil.showErrorDialogFragment(res, activity, 1000);
				}
			}
		});
	}

	/**
	 * Vibrates for a fixed 500 ms. Any exception from the vibrator, for example a missing VIBRATE
	 * permission, is only logged, so the game keeps running.
	 */
	public static void vibrate()
	{
		final Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run() {
				Vibrator vibrator = (Vibrator)activity.getSystemService(Context.VIBRATOR_SERVICE);
				try {
					vibrator.vibrate(500);
				}
				catch(Exception e) {
					Log.w(TAG, "Vibrator.vibrate() failed");
				}
			}
		});
	}

	public static void toast(final String msg)
	{
		final Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run() {
				Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Shows a dark dialog whose message is title, with one EditText showing hint. The positive
	 * button sends OnDialogPositive to the game object named listener, and the negative button
	 * sends OnDialogNegative; both carry the typed text. The dialog is not cancelable, so back
	 * presses and outside touches don't close it and it ends only through a button. An empty
	 * negative string leaves out the negative button, for example "" gives an OK-only dialog.
	 */
	public static void showInputDialog(final String listener, final String title, final String hint, final String positive, final String negative)
	{
		final Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run() {
				// Converts 20 dp to pixels for the screen density, for example 40 px at density
				// 2.0. That value is the left and right margin, and half of it (20 px) is the top
				// margin.
				int px = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, activity.getResources().getDisplayMetrics());
				final RelativeLayout layout = new RelativeLayout(activity);
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				params.setMargins(px, px/2, px, 0);
				final EditText edit = new EditText(activity);
				edit.setHint(hint);
				layout.addView(edit, params);
				DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						UnityPlayer.UnitySendMessage(listener, "OnDialogPositive", edit.getText().toString());
					}
				};
				DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						UnityPlayer.UnitySendMessage(listener, "OnDialogNegative", edit.getText().toString());
					}
				};
				AlertDialog.Builder builder = new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
					.setMessage(title)
					.setView(layout)
					.setCancelable(false)
					.setPositiveButton(positive, positiveListener);
				if(negative.length() > 0) {
					builder.setNegativeButton(negative, negativeListener);
				}
				builder.show();
			}
		});
	}

	/**
	 * Opens the system chooser, titled label, for apps that accept plain text, with subject and
	 * text as extras.
	 */
	public static void shareText(final String text, final String subject, final String label)
	{
		final Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, text);
		final Activity activity = UnityPlayer.currentActivity;
		activity.startActivity(Intent.createChooser(intent, label));
	}

	/**
	 * Copies the image at path file to share.png in the app's external cache directory, replacing
	 * any earlier copy, then shares that copy as image/png through a chooser. If the copy fails a
	 * toast is shown, but the share intent is still sent for share.png.
	 */
	public static void shareImageFromFile(final String file, final String text, final String subject, final String label)
	{
		final Activity activity = UnityPlayer.currentActivity;
		final File cache = new File(activity.getExternalCacheDir(), "share.png");
		FileChannel in = null, out = null;
		try {
			in = new FileInputStream(file).getChannel();
			out = new FileOutputStream(cache).getChannel();
			// Copies in.size() bytes into the output starting at position 0. The finally block
			// closes both channels whether the copy succeeded or not, ignoring close errors.
			out.transferFrom(in, 0, in.size());
		} catch (Exception e) {
			toast("Failed to create a temporary file");
		} finally {
			if (in != null) {
				try { in.close();  } catch (IOException e) {}
			}
			if (out != null) {
				try { out.close(); } catch (IOException e) {}
			}
		}

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("image/png");
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, text);
		// Passes a file URI of the cached copy; the grant flag asks the system to let the
		// receiving app read it.
		intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(cache));
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		activity.startActivity(Intent.createChooser(intent, label));
	}

	/**
	 * Opens a mailto: view intent for to_email. The subject is added only when non-empty, and
	 * content only when non-null and non-empty, so blank values add no extras.
	 */
	public static void sendEmail(final String to_email, final String subject, final String content)
	{
		final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:"+to_email));
		if(subject.length() > 0) {
			intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		}
		if(content != null && content.length() > 0) {
			intent.putExtra(Intent.EXTRA_TEXT, content);
		}
		final Activity activity = UnityPlayer.currentActivity;
		activity.startActivity(intent);
	}

	/**
	 * Returns the package's versionName from the manifest, or "unknown" if the package lookup
	 * throws NameNotFoundException.
	 */
	public static String getVersionString()
	{
		String str = "unknown";
		try {
			Activity activity = UnityPlayer.currentActivity;
			PackageInfo pkg_info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
			str = pkg_info.versionName;
		}
		catch(PackageManager.NameNotFoundException e) {}
		return str;
	}

	/**
	 * Reads a string from application-level manifest meta-data. Any exception returns def,
	 * including the case where the app has no meta-data and bundle is null.
	 */
	public static String getMetaData(String key, String def)
	{
 		String ret = def;
		try {
			Activity activity = UnityPlayer.currentActivity;
			Bundle bundle = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA).metaData;
			ret = bundle.getString(key, def);
		}
		catch(Exception e) {}
		return ret;
	}

	// ISO 639 language code
	public static String getSystemLanguage() {
		return Locale.getDefault().getLanguage();
	}

	/**
	 * Returns total RAM in megabytes, for example 3221225472 bytes / 1048576 = 3072. It returns 0
	 * below Jelly Bean, where MemoryInfo.totalMem is not available, and 0 if the query throws.
	 */
	public static int getDeviceMemory() {
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) return 0;
		try {
			Activity activity = UnityPlayer.currentActivity;
			ActivityManager am = (ActivityManager)activity.getSystemService(Context.ACTIVITY_SERVICE);
			ActivityManager.MemoryInfo mem = new ActivityManager.MemoryInfo();
			am.getMemoryInfo(mem);
			return (int)(mem.totalMem / (1024*1024));
		}
		catch(Exception e) {
		}
		return 0;
	}

	/**
	 * True only when the current UI mode type is television.
	 */
	public static boolean isTv() {
		final UiModeManager uimm = (UiModeManager)UnityPlayer.currentActivity.getSystemService(Context.UI_MODE_SERVICE);
		return uimm.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
	}

	/**
	 * The current activity must be an OverrideActivity, or the cast throws. Its immersive flags
	 * are applied on the UI thread.
	 */
	public static void setImmersiveMode() {
		final OverrideActivity activity = (OverrideActivity)UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run() {
				activity.setImmersiveMode();
			}
		});
	}
}
