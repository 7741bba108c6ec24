package com.evvivan.u3d.plugins.mmedia;

import com.millennialmedia.android.MMAdView;

/**
 * Relays each interstitial ad callback unchanged to the shared MmediaAdManager instance.
 */
class InterstitialAdListener implements MMAdView.MMAdListener {
	@Override
	public void MMAdCachingCompleted(MMAdView mmAdView, boolean success) {
		MmediaAdManager.getInstance().onInterstitialCachingCompleted(mmAdView, success);
	}

	@Override
	public void MMAdClickedToOverlay(MMAdView mmAdView) {
		MmediaAdManager.getInstance().onInterstitialClickedToOverlay(mmAdView);
	}

	@Override
	public void MMAdFailed(MMAdView mmAdView) {
        MmediaAdManager.getInstance().onInterstitialFailed(mmAdView);
	}

	@Override
	public void MMAdOverlayLaunched(MMAdView mmAdView) {
        MmediaAdManager.getInstance().onInterstitialOverlayLaunched(mmAdView);
	}

	@Override
	public void MMAdRequestIsCaching(MMAdView mmAdView) {
        MmediaAdManager.getInstance().onInterstitialRequestIsCaching(mmAdView);
	}

	@Override
	public void MMAdReturned(MMAdView mmAdView) {
        MmediaAdManager.getInstance().onInterstitialReturned(mmAdView);
	}

    /**
     * Not part of the listener interface; hands the ad straight to the manager's interstitial
     * handling.
     */
    public void forwardAdToHandler(MMAdView mmAdView) {
        MmediaAdManager.getInstance().handleInterstitialAd(mmAdView);
    }
}
