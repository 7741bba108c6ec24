package com.evvivan.u3d.plugins.mmedia;

import com.millennialmedia.android.MMAdView;

/**
 * Forwards every banner ad callback to the shared MmediaAdManager instance, so all
 * banner state is kept in the manager and not here.
 */
class BannerAdListener implements MMAdView.MMAdListener {

    @Override
    public void MMAdCachingCompleted(MMAdView mmAdView, boolean success) {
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
        MmediaAdManager.getInstance().onBannerLoaded(mmAdView);
    }

    @Override
    public void MMAdRequestIsCaching(MMAdView mmAdView) {
        // the manager has no caching step for the banner
    }

    @Override
    public void MMAdReturned(MMAdView mmAdView) {
        MmediaAdManager.getInstance().handleAdReady(mmAdView.getId());
    }
}
