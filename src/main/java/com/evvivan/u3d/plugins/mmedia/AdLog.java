package com.evvivan.u3d.plugins.mmedia;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

/**
 * logs the plug-in's errors and checks what the Unity activity's manifest grants and declares
 */
class AdLog
{
	private static final String TAG = "MmediaAdPlugin";

	static void error(String message)
	{
		Log.e(TAG, message);
	}

	/**
	 * false, with the consequence logged (an error when required, else a warning), when the Unity
	 * activity does not hold the permission
	 */
	static boolean checkPermission(String permission, boolean required, String consequence)
	{
		Activity activity = UnityPlayer.currentActivity;
		if(activity.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED)
		{
			return true;
		}
		report("Missing permission " + permission + ": " + consequence, required);
		return false;
	}

	/**
	 * false, with the consequence logged likewise, when the Unity activity's manifest does not
	 * declare the activity
	 */
	static boolean checkActivity(String className, boolean required, String consequence)
	{
		Activity activity = UnityPlayer.currentActivity;
		try
		{
			activity.getPackageManager().getActivityInfo(new ComponentName(activity, className), 0);
			return true;
		}
		catch(PackageManager.NameNotFoundException e)
		{
			report("Missing activity " + className + " in the manifest: " + consequence, required);
			return false;
		}
	}

	private static void report(String message, boolean required)
	{
		if(required)
		{
			Log.e(TAG, message);
		}
		else
		{
			Log.w(TAG, message);
		}
	}
}
