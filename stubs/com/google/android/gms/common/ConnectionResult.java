// Stand-in for Play services' ConnectionResult (the Play services library is not served here): the
// codes that GooglePlayServicesUtil answers.
package com.google.android.gms.common;

public class ConnectionResult
{
	public static final int SUCCESS = 0;
	public static final int SERVICE_MISSING = 1;
}
