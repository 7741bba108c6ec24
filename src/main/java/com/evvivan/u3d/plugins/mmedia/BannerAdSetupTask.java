/*
 * Configures and requests the owner's single banner ad, keeping all shared state in
 * MmediaAdManager fields. The placement code (0 to 8) picks an APID key. A missing APID logs an
 * error and stops the run. Otherwise the banner view is created on the first run and reused after
 * that. The size code picks dimensions, the placement code picks alignment, and the view is then
 * attached, shown or hidden, and told to call for an ad.
 */
package com.evvivan.u3d.plugins.mmedia;

import android.view.View;
import android.widget.RelativeLayout;

/**
 * The Class BannerAdSetupTask.
 */
class BannerAdSetupTask implements Runnable {
	
	/** The owner. */
	final MmediaAdManager owner;
	
	/** The hidden. */
	private final boolean hidden;
	
	/** The size type. */
	private final int sizeType;
	
	/** The placement. */
	private final int placement;

    BannerAdSetupTask(MmediaAdManager owner, boolean hidden,
			final int placement, final int sizeType) {
		this.owner = owner;
		this.hidden = hidden;
		this.placement = placement;
		this.sizeType = sizeType;
	}

	@Override
	public void run() {
		// This is stored before the APID check, so a run that returns early still updates the
		// hidden flag.
		owner.bannerHidden = hidden;
		String apid;
		String adType;
		// Placements 0-2 use the top key, 3-5 the bottom key and 6-8 the rectangle key, and any
		// other value falls back to the top key. For example, placement 4 gives
		// "MMBannerAdBottom".
		switch(placement) {
		case 0:
			apid = owner.placementIds.get("MMBannerAdTop");
			adType = "MMBannerAdTop";
			break;
		case 1:
			apid = owner.placementIds.get("MMBannerAdTop");
			adType = "MMBannerAdTop";
			break;
		case 2:
			apid = owner.placementIds.get("MMBannerAdTop");
			adType = "MMBannerAdTop";
			break;
		case 3:
			apid = owner.placementIds.get("MMBannerAdBottom");
			adType = "MMBannerAdBottom";
			break;
		case 4:
			apid = owner.placementIds.get("MMBannerAdBottom");
			adType = "MMBannerAdBottom";
			break;
		case 5:
			apid = owner.placementIds.get("MMBannerAdBottom");
			adType = "MMBannerAdBottom";
			break;
		case 6:
			apid = owner.placementIds.get("MMBannerAdRectangle");
			adType = "MMBannerAdRectangle";
			break;
		case 7:
			apid = owner.placementIds.get("MMBannerAdRectangle");
			adType = "MMBannerAdRectangle";
			break;
		case 8:
			apid = owner.placementIds.get("MMBannerAdRectangle");
			adType = "MMBannerAdRectangle";
			break;
		default:
			apid = owner.placementIds.get("MMBannerAdTop");
			adType = "MMBannerAdTop";
			break;
		}
		
		// A null, empty or whitespace-only APID ends the run before any view is created, attached
		// or requested.
		if(apid == null || apid.trim().equals("")) {
			AdLog.error("No ApId assigned when requesting a banner Ad. Placement: (" 
					+ owner.stripBannerPrefix(adType) + "), please set up the placement APID at mMedia publisher site.");
			return;
		}

		// Later runs keep the existing view and change only its APID and ad type, so the refresh
		// setting chosen here stays fixed for the banner's lifetime.
		if (owner.bannerAd == null) {
			// With refresh disabled, the constructor receives -1 in place of the owner's refresh
			// interval.
			if(owner.refreshDisabled) {
				owner.bannerAd = new com.millennialmedia.android.b(owner.activity, apid, adType, -1);
			} else {
				owner.bannerAd = new com.millennialmedia.android.b(owner.activity, apid, adType, owner.getRefreshInterval());
			}
            // fixed view id of the banner ad
            owner.bannerAd.setId(1897808289);
		} else {
			owner.bannerAd.setApid(apid);
			owner.bannerAd.setAdType(adType);
		}
		
		// Each size passes its unscaled dimensions to setAdSize and scales them by density for the
		// layout, rounding to the nearest pixel with +0.5f. For example, size 2 at density 2.0
		// gives 600 by 500 pixels.
		RelativeLayout.LayoutParams params;
		switch(sizeType) {
		case 0:
			// The height starts at 50 and becomes 60 when widthPixels is 480 or more.
			int adHeight = 50;
			if(owner.displayMetrics.widthPixels >= 480) adHeight = 60;
			owner.setAdSize(owner.displayMetrics.widthPixels, adHeight);
			params = new RelativeLayout.LayoutParams(
					(int) (owner.displayMetrics.widthPixels * owner.displayMetrics.density + 0.5f),
					(int) (adHeight * owner.displayMetrics.density + 0.5f)
					);
			break;
		case 1:
			owner.setAdSize(320, 53);
			params = new RelativeLayout.LayoutParams(
					(int) (320 * owner.displayMetrics.density + 0.5f),
					(int) (53 * owner.displayMetrics.density + 0.5f)
					);
			break;
		case 2:
			owner.setAdSize(300, 250);
			params = new RelativeLayout.LayoutParams(
					(int) (300 * owner.displayMetrics.density + 0.5f),
					(int) (250 * owner.displayMetrics.density + 0.5f)
					);
			break;
		case 3:
			owner.setAdSize(468, 60);
			params = new RelativeLayout.LayoutParams(
					(int) (468 * owner.displayMetrics.density + 0.5f),
					(int) (60 * owner.displayMetrics.density + 0.5f)
					);
			break;
		case 4:
			owner.setAdSize(728, 90);
			params = new RelativeLayout.LayoutParams(
					(int) (728 * owner.displayMetrics.density + 0.5f),
					(int) (90 * owner.displayMetrics.density + 0.5f)
					);
			break;
		case 5:
			owner.setAdSize(120, 600);
			params = new RelativeLayout.LayoutParams(
					(int) (120 * owner.displayMetrics.density + 0.5f),
					(int) (600 * owner.displayMetrics.density + 0.5f)
					);
			break;
		// Any size code outside 0-5 uses the same 320 by 53 dimensions as case 1.
		default:
			owner.setAdSize(320, 53);
			params = new RelativeLayout.LayoutParams(
					(int) (320 * owner.displayMetrics.density + 0.5f),
					(int) (53 * owner.displayMetrics.density + 0.5f)
					);
		}
		
		// Placements 0-2 align to the top edge and 3-5 to the bottom edge, each centered, left or
		// right. Placement 6 is centered, and 7-8 are vertically centered at the left or right
		// edge. Values outside 0-8 add no rule, so the view takes RelativeLayout's default
		// top-left position.
		switch(placement) {
		case 0:
			params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			params.addRule(RelativeLayout.CENTER_HORIZONTAL);
			break;
		case 1:
			params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			break;
		case 2:
			params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			break;
		case 3:
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			params.addRule(RelativeLayout.CENTER_HORIZONTAL);
			break;
		case 4:
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			break;
		case 5:
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			break;
		case 6:
			params.addRule(RelativeLayout.CENTER_IN_PARENT);
			break;
		case 7:
			params.addRule(RelativeLayout.CENTER_VERTICAL);
			params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			break;
		case 8:
			params.addRule(RelativeLayout.CENTER_VERTICAL);
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			break;
		}
		
		owner.attachBannerView(owner.bannerAd, params);
		
		if(!owner.bannerHidden) {
			owner.bannerAd.setVisibility(View.VISIBLE);
		} else {
			owner.bannerAd.setVisibility(View.GONE);
		}

		// Meta values and the listener are set on every run and before callForAd, so each request
		// and its callbacks use the owner's current values.
		owner.bannerAd.setMetaValues(owner.metaValues);
        owner.bannerAd.setListener(owner.bannerListener);
		owner.bannerAd.callForAd();
	}

}
