/*
 * Displays the owner's prestitial ad. On success it clears transitionFetched and sends Unity "r",
 * and on failure nothing changes. transitionAd must already be set.
 */
package com.evvivan.u3d.plugins.mmedia;

/**
 * The Class PrestitialDisplayCheckTask.
 */
class PrestitialDisplayCheckTask implements Runnable {
	
	/** The owner. */
	final MmediaAdManager owner;

    PrestitialDisplayCheckTask(MmediaAdManager owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
	    if (owner.transitionAd.display()) {
            owner.transitionFetched = false;
            owner.sendUnityMessage("r", "");
        }
	}

}
