// Stand-in for Facebook Audience Network: not the real SDK; fills each request with a placeholder
// ad. loadAd reports onAdLoaded 100 ms later on the main Looper, or onError with
// AdError.INTERNAL_ERROR_CODE when the placement ID is null or empty. show reports
// onInterstitialDisplayed and onLoggingImpression, then onInterstitialDismissed 100 ms later.
// Nothing is drawn. A destroyed ad reports nothing more.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

public class InterstitialAd implements Ad {
    private static final long DELAY_MS = 100;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String placementId;
    private InterstitialAdListener listener;
    private boolean loaded;
    private boolean destroyed;

    /**
     * The context is ignored here, unlike the real SDK, which needs it to load and show the ad.
     */
    public InterstitialAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public InterstitialAdLoadConfigBuilder buildLoadAdConfig() {
        return new InterstitialAdLoadConfigBuilder();
    }

    public void loadAd(InterstitialLoadAdConfig config) {
        if (destroyed) return;
        listener = config.listener;
        loaded = false;
        final boolean valid = !TextUtils.isEmpty(placementId);
        handler.postDelayed(() -> {
            if (valid) {
                loaded = true;
                if (listener != null) listener.onAdLoaded(this);
            } else if (listener != null) {
                listener.onError(this, new AdError(AdError.INTERNAL_ERROR_CODE, "Placement ID is empty"));
            }
        }, DELAY_MS);
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    /** Returns false, and reports nothing, unless an ad is loaded; a shown ad is used up. */
    public boolean show() {
        if (!loaded || destroyed) return false;
        loaded = false;
        handler.post(() -> {
            if (listener != null) {
                listener.onInterstitialDisplayed(this);
                listener.onLoggingImpression(this);
            }
        });
        handler.postDelayed(() -> {
            if (listener != null) listener.onInterstitialDismissed(this);
        }, DELAY_MS);
        return true;
    }

    @Override
    public boolean isAdInvalidated() {
        return destroyed;
    }

    @Override
    public void destroy() {
        destroyed = true;
        loaded = false;
        listener = null;
        handler.removeCallbacksAndMessages(null);
    }

    public static final class InterstitialAdLoadConfigBuilder {
        private InterstitialAdListener listener;

        private InterstitialAdLoadConfigBuilder() {
        }

        public InterstitialAdLoadConfigBuilder withAdListener(InterstitialAdListener listener) {
            this.listener = listener;
            return this;
        }

        public InterstitialLoadAdConfig build() {
            return new InterstitialLoadAdConfig(listener);
        }
    }

    public static final class InterstitialLoadAdConfig {
        final InterstitialAdListener listener;

        private InterstitialLoadAdConfig(InterstitialAdListener listener) {
            this.listener = listener;
        }
    }
}
