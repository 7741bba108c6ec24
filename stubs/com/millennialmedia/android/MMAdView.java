package com.millennialmedia.android;

import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import java.util.Hashtable;

/**
 * Stand-in for the ad network SDK's ad view (an ad service that can't be had here): a plain
 * coloured view that reports to its listener as the network would: an ad while the device is
 * online, a failure while it is not; a banner asks again every refresh interval while that
 * interval is positive and it is in a window.
 */
public class MMAdView extends View {
	public interface MMAdListener {
		void MMAdReturned(MMAdView adview);

		void MMAdFailed(MMAdView adview);

		void MMAdClickedToOverlay(MMAdView adview);

		void MMAdOverlayLaunched(MMAdView adview);

		void MMAdRequestIsCaching(MMAdView adview);

		void MMAdCachingCompleted(MMAdView adview, boolean success);
	}

	private String apid;
	private String adType;
	private final int refreshSeconds;
	private Hashtable<String, String> metaValues = new Hashtable<String, String>();
	private MMAdListener listener;
	private boolean fetched = false;
	private final Runnable refresh = new Runnable() {
		@Override
		public void run() {
			callForAd();
		}
	};

	MMAdView(Context context, String apid, String adType, int refreshSeconds) {
		super(context);
		this.apid = apid;
		this.adType = adType;
		this.refreshSeconds = refreshSeconds;
		setBackgroundColor(Color.DKGRAY);
	}

	public void setApid(String apid) {
		this.apid = apid;
	}

	public void setAdType(String adType) {
		this.adType = adType;
	}

	public void setMetaValues(Hashtable<String, String> metaValues) {
		this.metaValues = metaValues;
	}

	public void setListener(MMAdListener listener) {
		this.listener = listener;
	}

	public void callForAd() {
		removeCallbacks(refresh);
		if (listener != null) {
			if (online()) {
				listener.MMAdReturned(this);
			} else {
				listener.MMAdFailed(this);
			}
		}
		if (refreshSeconds > 0) {
			postDelayed(refresh, refreshSeconds * 1000L);
		}
	}

	public void fetch() {
		fetched = online();
		if (listener != null) {
			if (fetched) {
				listener.MMAdRequestIsCaching(this);
				listener.MMAdCachingCompleted(this, true);
			} else {
				listener.MMAdFailed(this);
			}
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		removeCallbacks(refresh);
		super.onDetachedFromWindow();
	}

	private boolean online() {
		NetworkInfo network = ((ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return network != null && network.isConnected();
	}

	public boolean display() {
		if (!fetched) {
			return false;
		}
		fetched = false;
		if (listener != null) {
			listener.MMAdOverlayLaunched(this);
		}
		return true;
	}
}
