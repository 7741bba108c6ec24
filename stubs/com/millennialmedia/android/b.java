package com.millennialmedia.android;

import android.app.Activity;

import java.util.Hashtable;

/**
 * Stand-in for the ad network SDK's ad view (an ad service that can't be had here).
 */
public class b extends MMAdView {
	public b(Activity activity, String apid, String adType, int refreshSeconds) {
		super(activity, apid, adType, refreshSeconds);
	}

	public b(Activity activity, String apid, String adType, boolean flag, Hashtable<String, String> metaValues) {
		super(activity, apid, adType, -1);
		setMetaValues(metaValues);
	}
}
