/*
 * Hides the manager's banner if it is visible, then empties and hides the shared ad container.
 * MmediaAdManager.clearBanner posts it to the UI thread from destroy.
 */
package com.evvivan.u3d.plugins.mmedia;

import android.view.View;

class BannerClearTask implements Runnable {
	final MmediaAdManager manager;

	BannerClearTask(MmediaAdManager manager) {
		this.manager = manager;
	}

	@Override
	public void run() {
		// same teardown as BannerRemoveTask but without sending any Unity event
		if (this.manager.bannerAd != null && this.manager.bannerAd.getVisibility() == View.VISIBLE) {
			this.manager.bannerAd.setVisibility(View.GONE);
		}

		if (this.manager.adContainer != null) {
			this.manager.adContainer.removeAllViews();
			this.manager.adContainer.setVisibility(View.GONE);
		}

	}
}
