// Stand-in for the MoPub SDK: not the real SDK. A MoPubInterstitial.InterstitialAdListener whose
// methods do nothing, to override as needed.
package com.mopub.mobileads;

public class DefaultInterstitialAdListener implements MoPubInterstitial.InterstitialAdListener {
    @Override
    public void onInterstitialLoaded(MoPubInterstitial interstitial) {
    }

    @Override
    public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
    }

    @Override
    public void onInterstitialShown(MoPubInterstitial interstitial) {
    }

    @Override
    public void onInterstitialClicked(MoPubInterstitial interstitial) {
    }

    @Override
    public void onInterstitialDismissed(MoPubInterstitial interstitial) {
    }
}
