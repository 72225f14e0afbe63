// Stand-in for Google Mobile Ads: not the real SDK. A placeholder native ad with plain texts and a
// solid-colour icon; AdLoader hands one out for each filled request.
package com.google.android.gms.ads.formats;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

public class UnifiedNativeAd {
    /** Colour of the placeholder icon and media. */
    public static final int PLACEHOLDER_COLOR = 0xFF3F51B5;

    private final NativeAd.Image icon = new NativeAd.Image() {
        private final Drawable drawable = new ColorDrawable(PLACEHOLDER_COLOR);

        @Override
        public Drawable getDrawable() {
            return drawable;
        }
    };

    public UnifiedNativeAd() {
    }

    public String getHeadline() {
        return "Test ad";
    }

    public String getBody() {
        return "This is a placeholder ad.";
    }

    public String getCallToAction() {
        return "Open";
    }

    /**
     * Never null here, while the SDK returns null for an ad served without an icon.
     */
    public NativeAd.Image getIcon() {
        return icon;
    }

    /** Does nothing: the placeholder ad holds nothing to release. */
    public void destroy() {
    }

    public interface OnUnifiedNativeAdLoadedListener {
        void onUnifiedNativeAdLoaded(UnifiedNativeAd ad);
    }
}
