// Stand-in for Google Mobile Ads: not the real SDK. Holds NativeAd.Image, the type of a native ad's
// image assets.
package com.google.android.gms.ads.formats;

import android.graphics.drawable.Drawable;

public abstract class NativeAd {
    /**
     * Lacks the SDK's getUri and getScale.
     */
    public abstract static class Image {
        public abstract Drawable getDrawable();
    }
}
