// Stand-in for Facebook Audience Network: not the real SDK; fills each request with a placeholder
// native ad with plain texts and a solid-colour icon. loadAd reports onAdLoaded 100 ms later on the
// main Looper, or onError with AdError.INTERNAL_ERROR_CODE when the placement ID is null or empty.
// A destroyed ad reports nothing more.
package com.facebook.ads;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

public abstract class NativeAdBase implements Ad {
    /** Colour of the placeholder icon and media. */
    public static final int PLACEHOLDER_COLOR = 0xFF4267B2;
    private static final long DELAY_MS = 100;

    final Handler handler = new Handler(Looper.getMainLooper());
    private final String placementId;
    NativeAdListener listener;
    private boolean loaded;
    private boolean destroyed;

    public NativeAdBase(Context context, String placementId) {
        this.placementId = placementId;
    }

    public NativeAdLoadConfigBuilder buildLoadAdConfig() {
        return new NativeAdLoadConfigBuilder();
    }

    public void loadAd(NativeLoadAdConfig config) {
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

    public String getAdvertiserName() {
        return "Test ad";
    }

    public String getAdBodyText() {
        return "This is a placeholder ad.";
    }

    public String getAdSocialContext() {
        return "Placeholder";
    }

    /**
     * Always true here; in the real SDK it depends on the loaded ad.
     */
    public boolean hasCallToAction() {
        return true;
    }

    public String getAdCallToAction() {
        return "Open";
    }

    public String getSponsoredTranslation() {
        return "Sponsored";
    }

    /** A new solid-colour drawable for the icon or media slot. */
    Drawable placeholderDrawable() {
        return new ColorDrawable(PLACEHOLDER_COLOR);
    }

    /** Drops the views registered for interaction. */
    public abstract void unregisterView();

    @Override
    public boolean isAdInvalidated() {
        return destroyed;
    }

    @Override
    public void destroy() {
        unregisterView();
        destroyed = true;
        loaded = false;
        listener = null;
        handler.removeCallbacksAndMessages(null);
    }

    public static final class NativeAdLoadConfigBuilder {
        private NativeAdListener listener;

        private NativeAdLoadConfigBuilder() {
        }

        public NativeAdLoadConfigBuilder withAdListener(NativeAdListener listener) {
            this.listener = listener;
            return this;
        }

        public NativeLoadAdConfig build() {
            return new NativeLoadAdConfig(listener);
        }
    }

    public static final class NativeLoadAdConfig {
        final NativeAdListener listener;

        private NativeLoadAdConfig(NativeAdListener listener) {
            this.listener = listener;
        }
    }
}
