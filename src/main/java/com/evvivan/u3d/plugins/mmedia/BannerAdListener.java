package com.evvivan.u3d.plugins.mmedia;

import com.millennialmedia.android.MMAdView;

/**
 * Forwards every banner ad callback unchanged to the shared MmediaAdManager instance, so all
 * banner state is kept in the manager and not here.
 */
class BannerAdListener implements MMAdView.MMAdListener {

    @Override
    public void MMAdCachingCompleted(MMAdView mmAdView, boolean success) {
        MmediaAdManager.getInstance().onBannerCachingCompleted(mmAdView, success);
    }

    @Override
    public void MMAdClickedToOverlay(MMAdView mmAdView) {
        MmediaAdManager.getInstance().onBannerClickedToOverlay(mmAdView);
    }

    @Override
    public void MMAdFailed(MMAdView mmAdView) {
        MmediaAdManager.getInstance().onBannerFailed(mmAdView);
    }

    @Override
    public void MMAdOverlayLaunched(MMAdView mmAdView) {
        MmediaAdManager.getInstance().onBannerOverlayLaunched(mmAdView);
    }

    @Override
    public void MMAdRequestIsCaching(MMAdView mmAdView) {
        MmediaAdManager.getInstance().onBannerRequestIsCaching(mmAdView);
    }

    @Override
    public void MMAdReturned(MMAdView mmAdView) {
        MmediaAdManager.getInstance().onBannerReturned(mmAdView);
    }
}
