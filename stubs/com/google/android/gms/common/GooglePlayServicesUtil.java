// Stand-in for Play services' GooglePlayServicesUtil (the Play services library is not served here):
// services are there when the package com.google.android.gms is installed; the error dialog is a
// plain AlertDialog.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;

public class GooglePlayServicesUtil
{
	static final String PACKAGE = "com.google.android.gms";

	public static int isGooglePlayServicesAvailable(Context context)
	{
		// Only checks that the package is installed, unlike Play services, which also reports
		// outdated or disabled.
		try {
			context.getPackageManager().getPackageInfo(PACKAGE, 0);
			return ConnectionResult.SUCCESS;
		}
		catch(PackageManager.NameNotFoundException e) {
			return ConnectionResult.SERVICE_MISSING;
		}
	}

	public static boolean showErrorDialogFragment(int errorCode, Activity activity, int requestCode)
	{
		new AlertDialog.Builder(activity)
			.setMessage("Google Play services are missing or unusable (error " + errorCode + ").")
			.setPositiveButton(android.R.string.ok, null)
			.show();
		return true;
	}
}
