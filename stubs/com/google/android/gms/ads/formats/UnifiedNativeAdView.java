// Stand-in for Google Mobile Ads: not the real SDK. The frame a native ad is drawn in: it keeps only
// the MediaView the app registers, which setNativeAd fills (with a solid-colour image); the other
// asset views are accepted and not kept, and the app sets the texts and the icon itself, as with
// the real SDK.
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class UnifiedNativeAdView extends FrameLayout {
    private MediaView mediaView;

    public UnifiedNativeAdView(Context context) {
        super(context);
    }

    public UnifiedNativeAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UnifiedNativeAdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Tracks no impressions or clicks, unlike the SDK, which registers the ad with this view for
     * both.
     */
    public void setNativeAd(UnifiedNativeAd ad) {
        if (mediaView != null) {
            mediaView.showImage(ad == null ? null : new ColorDrawable(UnifiedNativeAd.PLACEHOLDER_COLOR));
        }
    }

    /** Does nothing: the ad itself is destroyed by its owner. */
    public void destroy() {
    }

    public void setHeadlineView(View view) {
    }

    public void setBodyView(View view) {
    }

    public void setCallToActionView(View view) {
    }

    public void setIconView(View view) {
    }

    public void setMediaView(MediaView view) {
        mediaView = view;
    }
}
