// Stand-in for Google Mobile Ads' AdListener: the ad events the app overrides. No ad service
// exists here, so no ad view or interstitial ever calls them.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
