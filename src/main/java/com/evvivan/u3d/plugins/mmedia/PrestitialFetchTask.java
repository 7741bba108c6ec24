/*
 * Fetches the prestitial ad for the "MMFullScreenAdLaunch" placement and stops with an error log
 * if that APID is blank. It creates the ad view on first use, with an empty meta table and the
 * owner's transition listener. It then marks the ad fetched and starts the fetch.
 */
package com.evvivan.u3d.plugins.mmedia;

import java.util.Hashtable;

class PrestitialFetchTask implements Runnable {
	
	/** Whether the ad waits for showTransition once cached. */
	private final boolean showLater;
	
	/** The owner. */
	final MmediaAdManager owner; 

    PrestitialFetchTask(MmediaAdManager owner, boolean showLater) {
		this.owner = owner;
		this.showLater = showLater;
	}

	@Override
	public void run() {
		String mmaid = owner.placementIds.get("MMFullScreenAdLaunch");
		if(mmaid == null || mmaid.trim().equals("")) {
			AdLog.error("No ApId assigned when requesting a prestitial Ad. Placement: (Prestitial), please set up the placement APID at mMedia publisher site.");
			return;
		}
		// This is set only after the APID check, so a blank APID leaves the previous value
		// untouched.
		owner.transitionRequested = showLater;

		// The listener is attached only at creation, and later runs reuse the same view.
		if (owner.transitionAd == null) {
			final Hashtable<String, String> mmMetaHash = new Hashtable<String, String>();
			owner.transitionAd = new com.millennialmedia.android.b(owner.activity,
					mmaid, "MMFullScreenAdLaunch", true,
                    mmMetaHash);
            // fixed view id of the prestitial ad
            owner.transitionAd.setId(1897808291);
            owner.transitionAd.setListener(owner.transitionListener);
		}
		// This flag is set before fetch is called, so it marks a started request, not a finished
		// load.
		owner.transitionFetched = true;
        owner.transitionAd.fetch();
	}

}
