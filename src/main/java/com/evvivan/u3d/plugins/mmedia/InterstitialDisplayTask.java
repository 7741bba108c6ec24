/*
 * Displays the owner's interstitial if one exists. On success it clears interstitialFetched and
 * sends Unity "q". On failure it clears interstitialRequested, and with no interstitial nothing
 * happens.
 */
package com.evvivan.u3d.plugins.mmedia;

/**
 * The Class InterstitialDisplayTask.
 */
class InterstitialDisplayTask implements Runnable {
	
	/** The owner. */
	final MmediaAdManager owner; 

    InterstitialDisplayTask(MmediaAdManager owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		if(owner.interstitialAd != null) {
			if(owner.interstitialAd.display()) {
				owner.interstitialFetched = false;
				owner.sendUnityMessage("q", "");
			} else {
				owner.interstitialRequested = false;
			}
		}
		
	}

}
