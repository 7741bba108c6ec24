/*
 * Displays the owner's prestitial ad if one exists. On success it clears transitionFetched and
 * sends Unity "r". On failure it clears transitionRequested, and with no ad nothing happens.
 */
package com.evvivan.u3d.plugins.mmedia;

/**
 * The Class PrestitialDisplayTask.
 */
class PrestitialDisplayTask implements Runnable {
	
	/** The owner. */
	final MmediaAdManager owner;

    PrestitialDisplayTask(MmediaAdManager owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		if(owner.transitionAd != null) {
			if(owner.transitionAd.display()) {
				owner.transitionFetched = false;
				owner.sendUnityMessage("r", "");
			} else {
				owner.transitionRequested = false;
			}
		}
		
	}

}
