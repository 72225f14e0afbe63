// Stand-in for Facebook Audience Network: not the real SDK. The ad-choices badge of a native ad;
// here an empty view labelled "AdChoices" for accessibility.
package com.facebook.ads;

import android.content.Context;
import android.widget.LinearLayout;

public class AdOptionsView extends LinearLayout {
    /**
     * Both ad arguments are ignored here, so nothing links this view to an ad, unlike the real
     * SDK's AdChoices view.
     */
    public AdOptionsView(Context context, NativeAdBase nativeAd, NativeAdLayout nativeAdLayout) {
        super(context);
        setContentDescription("AdChoices");
    }
}
