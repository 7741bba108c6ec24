package com.millennialmedia.android;

import android.content.Context;
import android.provider.Settings;

/**
 * Stand-in for the ad network SDK's device helper (an ad service that can't be had here).
 */
public class c {
	public static String a(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
}
