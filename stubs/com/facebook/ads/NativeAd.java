// Stand-in for Facebook Audience Network: not the real SDK. A placeholder native ad (see
// NativeAdBase). registerViewForInteraction fills the media and icon views with a solid-colour
// image and reports onAdClicked when a clickable view is clicked.
package com.facebook.ads;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class NativeAd extends NativeAdBase {
    private final List<View> registeredViews = new ArrayList<>();
    private MediaView registeredMedia;
    private MediaView registeredIcon;

    public NativeAd(Context context, String placementId) {
        super(context, placementId);
    }

    /**
     * The view argument is ignored, and onLoggingImpression and onMediaDownloaded are never
     * reported, unlike the real SDK, which tracks impressions on the registered view.
     */
    public void registerViewForInteraction(View view, MediaView mediaView, MediaView adIconView,
                                           List<View> clickableViews) {
        unregisterView();
        registeredMedia = mediaView;
        registeredIcon = adIconView;
        if (mediaView != null) mediaView.showImage(placeholderDrawable());
        if (adIconView != null) adIconView.showImage(placeholderDrawable());
        if (clickableViews != null) {
            for (View clickable : clickableViews) {
                clickable.setOnClickListener(v -> {
                    if (listener != null) listener.onAdClicked(this);
                });
                registeredViews.add(clickable);
            }
        }
    }

    @Override
    public void unregisterView() {
        for (View v : registeredViews) v.setOnClickListener(null);
        registeredViews.clear();
        if (registeredMedia != null) registeredMedia.showImage(null);
        if (registeredIcon != null) registeredIcon.showImage(null);
        registeredMedia = null;
        registeredIcon = null;
    }
}
