/*
 * Hides a visible banner and sends Unity event "t" only if it was visible, then empties and hides
 * the ad container. hideInterstitial posts it after clearing bannerLoaded.
 */
package com.evvivan.u3d.plugins.mmedia;

import android.view.View;

class BannerRemoveTask implements Runnable {
	final MmediaAdManager manager;

	BannerRemoveTask(MmediaAdManager manager) {
		this.manager = manager;
	}

	@Override
	public void run() {
		if (this.manager.bannerAd != null && this.manager.bannerAd.getVisibility() == View.VISIBLE) {
			this.manager.bannerAd.setVisibility(View.GONE);
			this.manager.sendUnityMessage("t", "");
		}

		if (this.manager.adContainer != null) {
			this.manager.adContainer.removeAllViews();
			this.manager.adContainer.setVisibility(View.GONE);
		}

	}
}
