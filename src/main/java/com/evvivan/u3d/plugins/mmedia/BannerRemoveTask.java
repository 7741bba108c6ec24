package com.evvivan.u3d.plugins.mmedia;

class BannerRemoveTask implements Runnable {
	final MmediaAdManager manager;

	BannerRemoveTask(MmediaAdManager manager) {
		this.manager = manager;
	}

	@Override
	public void run() {
		// hides the banner with an event, then empties the container; the next request re-adds the
		// banner through attachBannerView
		if (this.manager.bannerAd != null && this.manager.bannerAd.getVisibility() == 0) {
			this.manager.bannerAd.setVisibility(8);
			this.manager.sendUnityMessage("t", "");
		}

		if (this.manager.adContainer != null) {
			this.manager.adContainer.removeAllViews();
			this.manager.adContainer.setVisibility(8);
		}

	}
}
