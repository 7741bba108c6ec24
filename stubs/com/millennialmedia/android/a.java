package com.millennialmedia.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.util.Log;

/**
 * Stand-in for the ad network SDK's connectivity receiver (an ad service that can't be had here).
 */
public class a extends BroadcastReceiver {
	public IntentFilter a() {
		return new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i("MMAdViewSDK", "connectivity changed");
	}
}
