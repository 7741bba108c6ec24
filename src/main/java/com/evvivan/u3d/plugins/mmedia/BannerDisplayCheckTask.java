package com.evvivan.u3d.plugins.mmedia;

/**
 * The Class BannerDisplayCheckTask.
 */
class BannerDisplayCheckTask implements Runnable {
	
	/** The owner. */
	final MmediaAdManager owner;

    BannerDisplayCheckTask(MmediaAdManager owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		// Requires interstitialAd to be set. On failure both flags stay unchanged.
		if(owner.interstitialAd.display()) {
            owner.interstitialFetched = false;
            owner.sendUnityMessage("q", "");
        }
	}

}
