/*
 * The game's main activity. It extends the Unity player activity with optional sticky immersive
 * mode, routing of billing results, and delivery of notification extras to
 * Notification.fireNotification. Extras are delivered both on a fresh launch and when the activity
 * receives a new intent. Immersive mode is turned on by a boolean immersive_mode meta-data entry
 * on this activity, read once in onCreate.
 */
package dml;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.unity3d.player.UnityPlayerActivity;

public class OverrideActivity extends UnityPlayerActivity
{
	private boolean immersiveMode = false;
	/**
	 * Created only when immersive mode is on; it posts hideSystemUiCallback to reapply the flags.
	 */
	private Handler hideSystemUiHandler = null;
	private final Runnable hideSystemUiCallback = new Runnable()
	{
		@Override
		public void run() {
			setImmersiveMode();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		try {
			Bundle bundle = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA).metaData;
			if(bundle.getBoolean("immersive_mode", false)) {
				immersiveMode = true;
			}
		}
		catch(Exception e) {
		}

		if(immersiveMode && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			setImmersiveMode();

			hideSystemUiHandler = new Handler();
			getWindow().getDecorView().setOnSystemUiVisibilityChangeListener
				(new View.OnSystemUiVisibilityChangeListener()
					{
						@Override
						public void onSystemUiVisibilityChange(int visibility) {
							// Both bits clear means the system bars are showing again, for example
							// after a swipe. Removing the pending callback first keeps at most one
							// reapply queued.
							if ((visibility & (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)) == 0) {
								hideSystemUiHandler.removeCallbacks(hideSystemUiCallback);
								hideSystemUiHandler.postDelayed(hideSystemUiCallback, 0); 
							}
						}
					});
		}
		checkAndFireNotification(getIntent());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only the purchase flow's request code goes to the billing helper, and only if it reports
		// the result as handled.
		if (requestCode == IAP.REQUEST_CODE && IAP.helper != null && IAP.helper.handleActivityResult(requestCode, resultCode, data)) {
			// handled by in-app billing
		}
		else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);

		checkAndFireNotification(intent);
	}

	/**
	 * Hides the status and navigation bars with sticky immersive flags and lays content out
	 * beneath them. Before KitKat it does nothing.
	 */
	@SuppressLint("NewApi")
	public void setImmersiveMode()
	{
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			getWindow().getDecorView().setSystemUiVisibility
				(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				 | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
				 | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		}
	}

	/**
	 * Only intents with a mode extra, which NotificationReceiver sets on every notification it
	 * posts, count as notification taps; ordinary launches are ignored.
	 */
	public void checkAndFireNotification(Intent intent)
	{
		String mode = intent.getStringExtra(NotificationReceiver.EXTRA_MODE);
		if(mode != null) {
			Notification.fireNotification(intent);
		}
	}
}
