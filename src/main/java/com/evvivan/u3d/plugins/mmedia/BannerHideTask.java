/*
 * Hides a visible banner and sends Unity event "t". suspendBanner posts it after setting
 * bannerSuspended, and an already hidden banner sends nothing.
 */
package com.evvivan.u3d.plugins.mmedia;

import android.view.View;

class BannerHideTask implements Runnable {
	final MmediaAdManager manager;

	BannerHideTask(MmediaAdManager manager) {
		this.manager = manager;
	}

	@Override
	public void run() {
		if (this.manager.bannerAd != null && this.manager.bannerAd.getVisibility() == View.VISIBLE) {
			this.manager.bannerAd.setVisibility(View.GONE);
			this.manager.sendUnityMessage("t", "");
		}

	}
}
