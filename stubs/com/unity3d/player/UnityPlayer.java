// Stand-in for Unity's UnityPlayer: the engine hosts the plug-in and is not rebuilt here. Messages
// to game objects are written to the log under tag "Unity".
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer
{
	public static Activity currentActivity;

	public static void UnitySendMessage(String gameObject, String method, String message)
	{
		// Only logs, where Unity calls the method.
		Log.i("Unity", gameObject + "." + method + ": " + message);
	}
}
