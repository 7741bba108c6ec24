package com.evvivan.u3d.plugins.mmedia;

class BannerResumeTask implements Runnable {
	final MmediaAdManager manager;

	BannerResumeTask(MmediaAdManager manager) {
		this.manager = manager;
	}

	@Override
	public void run() {
		// acts only on GONE, so an already visible banner sends no duplicate "s"
		if (this.manager.bannerAd != null && this.manager.bannerAd.getVisibility() == 8) {
			this.manager.bannerAd.setVisibility(0);
			this.manager.sendUnityMessage("s", "");
		}

	}
}
