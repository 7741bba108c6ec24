/*
 * Displays the owner's interstitial. On success it clears interstitialFetched and sends Unity "q",
 * and on failure nothing changes. interstitialAd must already be set.
 */
package com.evvivan.u3d.plugins.mmedia;

/**
 * The Class InterstitialDisplayCheckTask.
 */
class InterstitialDisplayCheckTask implements Runnable {
	
	/** The owner. */
	final MmediaAdManager owner;

    InterstitialDisplayCheckTask(MmediaAdManager owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		if(owner.interstitialAd.display()) {
            owner.interstitialFetched = false;
            owner.sendUnityMessage("q", "");
        }
	}

}
