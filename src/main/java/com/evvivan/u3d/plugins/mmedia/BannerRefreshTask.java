/*
 * Asks the existing banner for a new ad and sets bannerRequestSent; refreshBanner posts it only
 * after a load.
 */
package com.evvivan.u3d.plugins.mmedia;

class BannerRefreshTask implements Runnable {
	final MmediaAdManager manager;

	BannerRefreshTask(MmediaAdManager manager) {
		this.manager = manager;
	}

	@Override
	public void run() {
		if (this.manager.bannerAd != null) {
			this.manager.bannerRequestSent = true;
			this.manager.bannerAd.callForAd();
		}

	}
}
