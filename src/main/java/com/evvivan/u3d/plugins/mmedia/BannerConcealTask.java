/*
 * Sets the banner to GONE without sending a Unity event; hideBanner posts it when the banner
 * errors before it has loaded.
 */
package com.evvivan.u3d.plugins.mmedia;

import android.view.View;

class BannerConcealTask implements Runnable {
	final MmediaAdManager manager;

	BannerConcealTask(MmediaAdManager manager) {
		this.manager = manager;
	}

	@Override
	public void run() {
		if (this.manager.bannerAd != null) {
			this.manager.bannerAd.setVisibility(View.GONE);
		}

	}
}
