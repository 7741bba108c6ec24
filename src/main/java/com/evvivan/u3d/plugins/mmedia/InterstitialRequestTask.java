/*
 * Creates on first use the full-screen ad for the "MMFullScreenAdTransition" placement and starts
 * fetching it; requestInterstitialAsync posts it to the UI thread. It sets interstitialFetched
 * before fetch, and showInterstitial requires that flag. A null or blank placement id only logs an
 * error and leaves every flag unchanged.
 */
package com.evvivan.u3d.plugins.mmedia;

import java.util.Hashtable;

class InterstitialRequestTask implements Runnable {
	final MmediaAdManager manager;
	private final boolean showLater;

	InterstitialRequestTask(MmediaAdManager manager, boolean showLater) {
		this.manager = manager;
		this.showLater = showLater;
	}

	@Override
	public void run() {
		String apId = this.manager.placementIds.get("MMFullScreenAdTransition");
		if (apId != null && !apId.trim().equals("")) {
			// the showLater argument becomes interstitialRequested; handleAdClicked posts
			// InterstitialDisplayCheckTask only while it is false
			this.manager.interstitialRequested = this.showLater;
			if (this.manager.interstitialAd == null) {
				Hashtable<String, String> metaValues = new Hashtable<String, String>();
				this.manager.interstitialAd = new com.millennialmedia.android.b(this.manager.activity, apId,
						"MMFullScreenAdTransition", true, metaValues);
				// handleAdReady, handleAdError and handleAdClicked compare incoming ad ids against
				// this fixed id. The listener is attached only at creation, so reused objects keep
				// it.
				this.manager.interstitialAd.setId(1897808290);
				this.manager.interstitialAd.setListener(this.manager.interstitialListener);
			}

			this.manager.interstitialFetched = true;
			this.manager.interstitialAd.fetch();
		} else {
			AdLog.error(
					"No ApId assigned when requesting an interstitial Ad. Placement: (Interstitial), please set up the placement APID at mMedia publisher site.");
		}

	}
}
