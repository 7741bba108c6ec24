package com.evvivan.u3d.plugins.mmedia;

class BannerClearTask implements Runnable {
	final MmediaAdManager manager;

	BannerClearTask(MmediaAdManager manager) {
		this.manager = manager;
	}

	@Override
	public void run() {
		// same teardown as BannerRemoveTask but without sending any Unity event
		if (this.manager.bannerAd != null && this.manager.bannerAd.getVisibility() == 0) {
			this.manager.bannerAd.setVisibility(8);
		}

		if (this.manager.adContainer != null) {
			this.manager.adContainer.removeAllViews();
			this.manager.adContainer.setVisibility(8);
		}

	}
}
