/*
 * Loads native ads from two networks into views the caller supplies. The Facebook path keeps one
 * bound ad per NativeAdLayout in loadedAds. It builds the ad UI from a template when the load
 * succeeds, and it drops the ad when a lifecycle-aware context is destroyed. The Google path
 * reuses an ad the StyledNativeAdView already holds through nativeAdRef. Otherwise it issues a
 * request from an AsyncTask and hands the loaded ad to the view on the main thread.
 */
package ads.style;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdOptionsView;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdLayout;
import com.facebook.ads.NativeAdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import com.media.app.R;

public class NativeAdLoader {
    /**
     * An entry is added only after an ad has been bound into its layout, so a layout that has shown
     * an ad is never refilled by loadFacebookNativeAd. It goes, with its ad, when its screen closes.
     */
    public static HashMap<NativeAdLayout, NativeAd> loadedAds = new HashMap<>();

    public static void loadFacebookNativeAd(Context context, String adId, NativeAdLayout layout){
        // Only a layout with no stored ad starts a request. The entry is written only on a
        // successful load, so a second call while a request is still pending starts another one.
        if(loadedAds.get(layout)==null) {
            NativeAd nativeAd = new NativeAd(context, adId);
            // Cleanup exists only for a LifecycleOwner context: on ON_DESTROY the map entry is
            // removed and the ad destroyed. With any other context, neither happens here.
            if (context instanceof LifecycleOwner) ((LifecycleOwner) context).getLifecycle().addObserver((LifecycleEventObserver) (owner, event) -> {
                if (event == Lifecycle.Event.ON_DESTROY) {
                    loadedAds.remove(layout);
                    nativeAd.destroy();
                }
            });
            NativeAdListener nativeAdListener = new NativeAdListener() {
                @Override
                public void onMediaDownloaded(Ad ad) {

                }

                @Override
                public void onLoggingImpression(Ad ad) {

                }

                @Override
                public void onAdLoaded(Ad ad) {
                    // Ignores callbacks that report an Ad other than the one created for this
                    // layout.
                    if (nativeAd == null || nativeAd != ad)
                        return;

                    // Clears any earlier view registration before the views are rebuilt and
                    // registered again below.
                    nativeAd.unregisterView();

                    // Empties the container so the freshly inflated template is its only child.
                    layout.removeAllViews();

                    LayoutInflater inflater = LayoutInflater.from(context);
                    // Add the Ad view into the ad container.
                    NativeAdLayout nativeAdLayout = layout;
                    // Inflates against the layout to get its layout params, but with attachToRoot
                    // false; the view is attached explicitly on the next line.
                    ViewGroup adView = (ViewGroup) inflater.inflate(R.layout.fnt_ad_template_view, layout, false);
                    nativeAdLayout.addView(adView);

                    // Add the AdOptionsView
                    LinearLayout adChoicesContainer = adView.findViewById(R.id.ad_choices_container);
                    AdOptionsView adOptionsView = new AdOptionsView(context, nativeAd, nativeAdLayout);
                    // The container is cleared first so repeated binds do not stack
                    // AdOptionsViews; the new one goes at index 0.
                    adChoicesContainer.removeAllViews();
                    adChoicesContainer.addView(adOptionsView, 0);

                    // Create native UI using the ad metadata.
                    MediaView nativeAdIcon = adView.findViewById(R.id.native_ad_icon);
                    TextView nativeAdTitle = adView.findViewById(R.id.native_ad_title);
                    MediaView nativeAdMedia = adView.findViewById(R.id.native_ad_media);
                    TextView nativeAdSocialContext = adView.findViewById(R.id.native_ad_social_context);
                    TextView nativeAdBody = adView.findViewById(R.id.native_ad_body);
                    TextView sponsoredLabel = adView.findViewById(R.id.native_ad_sponsored_label);
                    Button nativeAdCallToAction = adView.findViewById(R.id.native_ad_call_to_action);

                    // Set the Text.
                    nativeAdTitle.setText(nativeAd.getAdvertiserName());
                    nativeAdBody.setText(nativeAd.getAdBodyText());
                    nativeAdSocialContext.setText(nativeAd.getAdSocialContext());
                    // INVISIBLE rather than GONE keeps the button's space, so the template layout
                    // does not shift when there is no call to action.
                    nativeAdCallToAction.setVisibility(nativeAd.hasCallToAction() ? View.VISIBLE : View.INVISIBLE);
                    nativeAdCallToAction.setText(nativeAd.getAdCallToAction());
                    sponsoredLabel.setText(nativeAd.getSponsoredTranslation());

                    // Create a list of clickable views
                    List<View> clickableViews = new ArrayList<>();
                    // Only the title and the call-to-action button are registered as clickable;
                    // the media and icon views are passed separately.
                    clickableViews.add(nativeAdTitle);
                    clickableViews.add(nativeAdCallToAction);

                    // Register the Title and CTA button to listen for clicks.
                    nativeAd.registerViewForInteraction(
                            adView,
                            nativeAdMedia,
                            nativeAdIcon,
                            clickableViews);
                    // Stored only after the views are bound, so a failed load (onError) leaves no
                    // entry and a later call for this layout tries again.
                    loadedAds.put(layout, nativeAd);
                }

                @Override
                public void onError(Ad ad, AdError adError) {
                    Log.d("Error", "Native ad failed to load: " + adError.getErrorMessage());

                }

                @Override
                public void onAdClicked(Ad ad) {

                }

            };

            // The listener travels in the load config, so it must be set before loadAd is called.
            NativeAd.NativeLoadAdConfig config = nativeAd.buildLoadAdConfig().withAdListener(nativeAdListener).build();
            nativeAd.loadAd(config);
        }
    }

    @SuppressLint("StaticFieldLeak")
    public static void loadGoogleNativeAd(final Context context, String adId, StyledNativeAdView target) {
        // When the target still holds an ad through nativeAdRef, that ad is restyled and rebound
        // with no network request.
        if (target.nativeAdRef != null && target.nativeAdRef.get() != null) {
            target.setStyles(new ButtonStyle());
            target.setNativeAd(target.nativeAdRef.get());
        } else {
            // The AdLoader is built and the request issued in doInBackground; the result arrives
            // later through the listener, not through the task's return value.
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void[] voids) {
                    AdLoader.Builder adLoaderBuilder = new AdLoader.Builder(context, adId);
                    UnifiedNativeAd.OnUnifiedNativeAdLoadedListener nativeListener = nativeAd -> {
                        // The hosting activity is gone, so the ad is released instead of shown.
                        if (context instanceof Activity && ((Activity) context).isDestroyed()) {
                            // The loaded ad is destroyed and the method returns, so nothing
                            // touches a destroyed Activity's views.
                            nativeAd.destroy();
                            return;
                        }

                        // Updates go through the main looper, so setStyles and setNativeAd run on
                        // the UI thread whichever thread delivers the ad.
                        Handler mainHandler = new Handler(Looper.getMainLooper());
                        Runnable myRunnable = () -> {
                            target.setStyles(new ButtonStyle());
                            target.setNativeAd(nativeAd);
                        };
                        mainHandler.post(myRunnable);
                    };
                    adLoaderBuilder.forUnifiedNativeAd(nativeListener);

                    LoggingAdListener adListener = new LoggingAdListener(this);
                    adLoaderBuilder.withAdListener(adListener);

                    // Default native ad options, with nothing overridden.
                    NativeAdOptions adOptions = new NativeAdOptions.Builder().build();
                    adLoaderBuilder.withNativeAdOptions(adOptions);

                    AdLoader adLoader = adLoaderBuilder.build();

                    AdRequest.Builder requestBuilder = new AdRequest.Builder();
                    adLoader.loadAd(requestBuilder.build());
                    return null;
                }

                @Override
                protected void onPostExecute(Void res) {
                    super.onPostExecute(res);

                }
            }.execute();
        }
    }
}
