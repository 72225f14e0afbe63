// Stand-in for Google Mobile Ads: not the real SDK; fills each request with a placeholder ad.
// loadAd reports onAdLoaded 100 ms later on the main Looper, or onAdFailedToLoad with
// ERROR_CODE_INVALID_REQUEST when the ad unit ID is null or empty. show reports onAdOpened, then
// onAdClosed 100 ms later. Nothing is drawn. The listener is read when each callback is delivered,
// so setAdListener(null) silences callbacks still pending.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

public final class InterstitialAd {
    private static final long DELAY_MS = 100;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private String adUnitId;
    private AdListener listener;
    private boolean loading;
    private boolean loaded;

    /**
     * The context is ignored here, unlike the real SDK, which uses it to load and show the ad.
     */
    public InterstitialAd(Context context) {
    }

    /** Throws IllegalStateException when the ID was already set on this instance. */
    public void setAdUnitId(String adUnitId) {
        if (this.adUnitId != null) {
            throw new IllegalStateException("The ad unit ID can only be set once on InterstitialAd.");
        }
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        loading = true;
        loaded = false;
        final boolean valid = !TextUtils.isEmpty(adUnitId);
        handler.postDelayed(() -> {
            loading = false;
            AdListener l = listener;
            if (valid) {
                loaded = true;
                if (l != null) l.onAdLoaded();
            } else if (l != null) {
                int code = AdRequest.ERROR_CODE_INVALID_REQUEST;
                l.onAdFailedToLoad(code);
                l.onAdFailedToLoad(new LoadAdError(code, "Invalid request: the ad unit ID is empty."));
            }
        }, DELAY_MS);
    }

    public boolean isLoading() {
        return loading;
    }

    public boolean isLoaded() {
        return loaded;
    }

    /** Does nothing unless an ad is loaded; a shown ad is used up. */
    public void show() {
        if (!loaded) {
            Log.w("Ads", "The interstitial has not loaded.");
            return;
        }
        loaded = false;
        handler.post(() -> {
            AdListener l = listener;
            if (l != null) l.onAdOpened();
        });
        handler.postDelayed(() -> {
            AdListener l = listener;
            if (l != null) l.onAdClosed();
        }, DELAY_MS);
    }
}
