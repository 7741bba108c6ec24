/*
 * Shows the owner's banner view if one exists, then always sends Unity the "s" message and clears
 * the banner error flag.
 */
package com.evvivan.u3d.plugins.mmedia;

import android.view.View;

class BannerShowTask implements Runnable {
	
	/** The owner. */
	final MmediaAdManager owner;

    BannerShowTask(MmediaAdManager owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		if (owner.bannerAd != null) {
			owner.bannerAd.setVisibility(View.VISIBLE);
		}
		owner.sendUnityMessage("s", "");
		owner.bannerError = false;
	}

}
