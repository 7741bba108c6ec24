package com.millennialmedia.android;

/**
 * Stand-in for the ad network's SDK settings (an ad service that can't be had here).
 */
public class MMAdViewSDK {
	public static boolean broadcastEvents;

	public static int logLevel;
}
