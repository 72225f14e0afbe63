// Stand-in for Google Mobile Ads: not the real SDK; fills each request with a placeholder ad.
// loadAd hands a placeholder UnifiedNativeAd to the OnUnifiedNativeAdLoadedListener 100 ms later on
// the main Looper, or reports onAdFailedToLoad to the AdListener with ERROR_CODE_INVALID_REQUEST
// when the ad unit ID is null or empty. loadAd may be called from any thread.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;

public final class AdLoader {
    private static final long DELAY_MS = 100;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String adUnitId;
    private final UnifiedNativeAd.OnUnifiedNativeAdLoadedListener nativeListener;
    private final AdListener adListener;

    private AdLoader(Builder builder) {
        this.adUnitId = builder.adUnitId;
        this.nativeListener = builder.nativeListener;
        this.adListener = builder.adListener;
    }

    /**
     * The request is ignored here, unlike the real AdLoader, which sends the request's targeting
     * with the load.
     */
    public void loadAd(AdRequest request) {
        final boolean valid = !TextUtils.isEmpty(adUnitId);
        handler.postDelayed(() -> {
            if (valid) {
                if (nativeListener != null) nativeListener.onUnifiedNativeAdLoaded(new UnifiedNativeAd());
            } else if (adListener != null) {
                int code = AdRequest.ERROR_CODE_INVALID_REQUEST;
                adListener.onAdFailedToLoad(code);
                adListener.onAdFailedToLoad(new LoadAdError(code, "Invalid request: the ad unit ID is empty."));
            }
        }, DELAY_MS);
    }

    public static final class Builder {
        private final String adUnitId;
        private UnifiedNativeAd.OnUnifiedNativeAdLoadedListener nativeListener;
        private AdListener adListener;

        /** Throws NullPointerException when context is null. */
        public Builder(Context context, String adUnitId) {
            if (context == null) throw new NullPointerException("context cannot be null");
            this.adUnitId = adUnitId;
        }

        public Builder forUnifiedNativeAd(UnifiedNativeAd.OnUnifiedNativeAdLoadedListener listener) {
            this.nativeListener = listener;
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            this.adListener = listener;
            return this;
        }

        /** The options are accepted and have no effect on the placeholder ad. */
        public Builder withNativeAdOptions(NativeAdOptions options) {
            return this;
        }

        public AdLoader build() {
            return new AdLoader(this);
        }
    }
}
