/*
 * Maps interstitial view callbacks onto manager handlers and keeps no state of its own. The
 * generic lifecycle events pass only the view id to the shared handleAd methods. Overlay launch,
 * caching and forwardAdToHandler pass the view itself to interstitial-specific handlers.
 */
package com.evvivan.u3d.plugins.mmedia;

import com.millennialmedia.android.MMAdView;

/**
 * Relays each interstitial ad callback to the shared MmediaAdManager instance.
 */
class InterstitialAdListener implements MMAdView.MMAdListener {
	@Override
	public void MMAdCachingCompleted(MMAdView mmAdView, boolean success) {
		// A failed cache is reported through handleAdError with a null second argument, exactly as
		// MMAdFailed is.
		if (success) {
			MmediaAdManager.getInstance().handleAdClicked(mmAdView.getId());
		} else {
			MmediaAdManager.getInstance().handleAdError(mmAdView.getId(), null);
		}
	}

	@Override
	public void MMAdClickedToOverlay(MMAdView mmAdView) {
		MmediaAdManager.getInstance().handleAdDismissed(mmAdView.getId());
	}

	@Override
	public void MMAdFailed(MMAdView mmAdView) {
        MmediaAdManager.getInstance().handleAdError(mmAdView.getId(), null);
	}

	@Override
	public void MMAdOverlayLaunched(MMAdView mmAdView) {
        MmediaAdManager.getInstance().onInterstitialFocusGained(mmAdView);
	}

	@Override
	public void MMAdRequestIsCaching(MMAdView mmAdView) {
        MmediaAdManager.getInstance().onInterstitialPending(mmAdView);
	}

	@Override
	public void MMAdReturned(MMAdView mmAdView) {
        MmediaAdManager.getInstance().handleAdReady(mmAdView.getId());
	}

    /**
     * Hands the view to onInterstitialFocusLost. No method in this listener calls it.
     */
    public void forwardAdToHandler(MMAdView mmAdView) {
        MmediaAdManager.getInstance().onInterstitialFocusLost(mmAdView);
    }
}
