// Stand-in for the MoPub SDK: not the real SDK; fills each request with a placeholder ad. load
// reports onInterstitialLoaded 100 ms later on the main Looper, or onInterstitialFailed with
// MISSING_AD_UNIT_ID when the ad unit ID is null or empty. show reports onInterstitialShown, then
// onInterstitialDismissed 100 ms later. Nothing is drawn. The listener is read when each callback is
// delivered; a destroyed ad reports nothing more.
package com.mopub.mobileads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

public class MoPubInterstitial {
    private static final long DELAY_MS = 100;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String adUnitId;
    private InterstitialAdListener listener;
    private boolean ready;
    private boolean destroyed;

    /**
     * The activity is ignored.
     */
    public MoPubInterstitial(Activity activity, String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setInterstitialAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    /**
     * Nothing is requested from MoPub's servers, so no fill or network failure is ever reported.
     */
    public void load() {
        if (destroyed) return;
        ready = false;
        final boolean valid = !TextUtils.isEmpty(adUnitId);
        handler.postDelayed(() -> {
            InterstitialAdListener l = listener;
            if (valid) {
                ready = true;
                if (l != null) l.onInterstitialLoaded(this);
            } else if (l != null) {
                l.onInterstitialFailed(this, MoPubErrorCode.MISSING_AD_UNIT_ID);
            }
        }, DELAY_MS);
    }

    public boolean isReady() {
        return ready;
    }

    /** Returns false, and reports nothing, unless an ad is ready; a shown ad is used up. */
    public boolean show() {
        if (!ready || destroyed) return false;
        ready = false;
        handler.post(() -> {
            InterstitialAdListener l = listener;
            if (l != null) l.onInterstitialShown(this);
        });
        handler.postDelayed(() -> {
            InterstitialAdListener l = listener;
            if (l != null) l.onInterstitialDismissed(this);
        }, DELAY_MS);
        return true;
    }

    public void destroy() {
        destroyed = true;
        ready = false;
        listener = null;
        handler.removeCallbacksAndMessages(null);
    }

    public interface InterstitialAdListener {
        void onInterstitialLoaded(MoPubInterstitial interstitial);

        void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode);

        void onInterstitialShown(MoPubInterstitial interstitial);

        void onInterstitialClicked(MoPubInterstitial interstitial);

        void onInterstitialDismissed(MoPubInterstitial interstitial);
    }
}
