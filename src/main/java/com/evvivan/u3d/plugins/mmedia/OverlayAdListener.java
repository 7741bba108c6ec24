package com.evvivan.u3d.plugins.mmedia;

import com.millennialmedia.android.MMAdView;

/**
 * Relays each overlay ad callback unchanged to the shared MmediaAdManager instance.
 */
class OverlayAdListener implements MMAdView.MMAdListener {
	@Override
	public void MMAdCachingCompleted(MMAdView mmAdView, boolean success) {
        MmediaAdManager.getInstance().onOverlayAdCachingCompleted(mmAdView, success);
	}

	@Override
	public void MMAdClickedToOverlay(MMAdView mmAdView) {
        MmediaAdManager.getInstance().onOverlayAdClickedToOverlay(mmAdView);
	}

	@Override
	public void MMAdFailed(MMAdView mmAdView) {
        MmediaAdManager.getInstance().onOverlayAdFailed(mmAdView);
	}

	@Override
	public void MMAdOverlayLaunched(MMAdView mmAdView) {
        MmediaAdManager.getInstance().onOverlayAdOverlayLaunched(mmAdView);
	}

	@Override
	public void MMAdRequestIsCaching(MMAdView mmAdView) {
        MmediaAdManager.getInstance().onOverlayAdRequestIsCaching(mmAdView);
	}

	@Override
	public void MMAdReturned(MMAdView mmAdView) {
        MmediaAdManager.getInstance().onOverlayAdReturned(mmAdView);
	}

    /**
     * Not part of the listener interface; passes the ad straight to the manager's overlay
     * notification.
     */
    public void forwardAdToNotifier(MMAdView mmAdView) {
        MmediaAdManager.getInstance().notifyOverlayAd(mmAdView);
    }
}
