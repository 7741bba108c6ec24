package com.evvivan.u3d.plugins.mmedia;

class BannerHideTask implements Runnable {
	final MmediaAdManager manager;

	BannerHideTask(MmediaAdManager manager) {
		this.manager = manager;
	}

	@Override
	public void run() {
		// acts only on VISIBLE, so "t" is sent once per hide
		if (this.manager.bannerAd != null && this.manager.bannerAd.getVisibility() == 0) {
			this.manager.bannerAd.setVisibility(8);
			this.manager.sendUnityMessage("t", "");
		}

	}
}
