/*
 * Makes a GONE banner visible and sends Unity event "s". resumeBanner posts it after clearing
 * bannerSuspended, so resuming a visible banner sends nothing.
 */
package com.evvivan.u3d.plugins.mmedia;

import android.view.View;

class BannerResumeTask implements Runnable {
	final MmediaAdManager manager;

	BannerResumeTask(MmediaAdManager manager) {
		this.manager = manager;
	}

	@Override
	public void run() {
		if (this.manager.bannerAd != null && this.manager.bannerAd.getVisibility() == View.GONE) {
			this.manager.bannerAd.setVisibility(View.VISIBLE);
			this.manager.sendUnityMessage("s", "");
		}

	}
}
