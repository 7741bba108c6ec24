/*
 * Builds or reuses the manager's banner for the rectangle placement, sizes it by a position code,
 * attaches it to the ad container and starts an ad request. showBannerAt posts it to the UI thread
 * after resetting the banner flags. Each size goes twice: the unscaled numbers go into metaValues
 * through setAdSize, and density-scaled pixels go into the layout params. Visibility, meta values
 * and listener are all set before callForAd. If the placement id is null or blank, it logs an
 * error and changes only bannerHidden.
 */
package com.evvivan.u3d.plugins.mmedia;

import android.view.View;
import android.widget.RelativeLayout;

class BannerRequestTask implements Runnable {
	final MmediaAdManager manager;
	private final boolean hidden;
	/**
	 * Size code read by run: 0 to 5 pick a size, and any other value falls to the 320 x 53
	 * default.
	 */
	private final int position;
	private final int leftMargin;
	private final int topMargin;

	BannerRequestTask(MmediaAdManager manager, boolean hidden, int position, int leftMargin, int topMargin) {
		this.manager = manager;
		this.hidden = hidden;
		this.position = position;
		this.leftMargin = leftMargin;
		this.topMargin = topMargin;
	}

	@Override
	public void run() {
		// stored as bannerHidden; true leaves the banner GONE
		this.manager.bannerHidden = hidden;
		String apId = this.manager.placementIds.get("MMBannerAdRectangle");
		if (apId != null && !apId.trim().equals("")) {
			RelativeLayout.LayoutParams layout;
			if (this.manager.bannerAd == null) {
				// With refresh disabled the new banner gets interval -1; otherwise
				// getRefreshInterval supplies it, which is 60 unless refresh is enabled. Either
				// way the interval is fixed only when the banner is first created.
				if (this.manager.refreshDisabled) {
					this.manager.bannerAd = new com.millennialmedia.android.b(this.manager.activity, apId,
							"MMBannerAdRectangle", -1);
				} else {
					this.manager.bannerAd = new com.millennialmedia.android.b(this.manager.activity, apId,
							"MMBannerAdRectangle", this.manager.getRefreshInterval());
				}
				// handleAdReady, handleAdError, handleAdClicked and handleAdDismissed match
				// incoming ad ids against this fixed id.
				this.manager.bannerAd.setId(1897808289);
			} else {
				// Reuse only updates the placement id and type; attachBannerView below moves the
				// same view into the emptied container.
				this.manager.bannerAd.setApid(apId);
				this.manager.bannerAd.setAdType("MMBannerAdRectangle");
			}

			int height;
			switch (this.position) {
				case 0:
					// full-width banner, taller on wide screens
					height = 50;
					if (this.manager.displayMetrics.widthPixels >= 480) {
						height = 60;
					}

					this.manager.setAdSize(this.manager.displayMetrics.widthPixels, height);
					// Example: widthPixels 720 at density 2.0 gives height 60, metaValues 720 x
					// 60, and layout 1440 x 120 pixels. The + 0.5F rounds to nearest before the
					// int cast.
					layout = new RelativeLayout.LayoutParams(
							(int) (this.manager.displayMetrics.widthPixels
									* this.manager.displayMetrics.density + 0.5F),
							(int) (height * this.manager.displayMetrics.density + 0.5F));
					break;
				case 1:
					this.manager.setAdSize(320, 53);
					// Example: at density 1.5 this gives 320 * 1.5 + 0.5 = 480.5, which becomes
					// 480, and 53 * 1.5 + 0.5 = 80 pixels.
					layout = new RelativeLayout.LayoutParams(
							(int) (320.0F * this.manager.displayMetrics.density + 0.5F),
							(int) (53.0F * this.manager.displayMetrics.density + 0.5F));
					break;
				case 2:
					this.manager.setAdSize(300, 250);
					layout = new RelativeLayout.LayoutParams(
							(int) (300.0F * this.manager.displayMetrics.density + 0.5F),
							(int) (250.0F * this.manager.displayMetrics.density + 0.5F));
					break;
				case 3:
					this.manager.setAdSize(468, 60);
					layout = new RelativeLayout.LayoutParams(
							(int) (468.0F * this.manager.displayMetrics.density + 0.5F),
							(int) (60.0F * this.manager.displayMetrics.density + 0.5F));
					break;
				case 4:
					this.manager.setAdSize(728, 90);
					layout = new RelativeLayout.LayoutParams(
							(int) (728.0F * this.manager.displayMetrics.density + 0.5F),
							(int) (90.0F * this.manager.displayMetrics.density + 0.5F));
					break;
				case 5:
					this.manager.setAdSize(120, 600);
					layout = new RelativeLayout.LayoutParams(
							(int) (120.0F * this.manager.displayMetrics.density + 0.5F),
							(int) (600.0F * this.manager.displayMetrics.density + 0.5F));
					break;
				default:
					this.manager.setAdSize(320, 53);
					layout = new RelativeLayout.LayoutParams(
							(int) (320.0F * this.manager.displayMetrics.density + 0.5F),
							(int) (53.0F * this.manager.displayMetrics.density + 0.5F));
			}

			// The full-width size ignores leftMargin; topMargin applies to every size.
			if (this.position != 0) {
				layout.leftMargin = this.leftMargin;
			}

			layout.topMargin = this.topMargin;
			// The container is put back into the activity and the banner is added with these
			// params before visibility is set.
			this.manager.attachBannerView(this.manager.bannerAd, layout);
			if (!this.manager.bannerHidden) {
				this.manager.bannerAd.setVisibility(View.VISIBLE);
			} else {
				this.manager.bannerAd.setVisibility(View.GONE);
			}

			// The map passed here already holds the width and height that setAdSize stored in the
			// switch above.
			this.manager.bannerAd.setMetaValues(this.manager.metaValues);
			this.manager.bannerAd.setListener(this.manager.bannerListener);
			this.manager.bannerAd.callForAd();
		} else {
			AdLog.error("No ApId assigned when requesting a banner Ad. Placement: ("
					+ this.manager.stripBannerPrefix("MMBannerAdRectangle")
					+ "), please set up the placement APID at mMedia publisher site.");
		}

	}
}
