/*
 * Wraps an Audience Network interstitial as an AdProvider with a one-hour cooldown after failures.
 * initialize starts the SDK once on the application context. load builds an instance and forwards
 * loaded, error and displayed events to the listener, cast to AdManager2, and show displays the ad
 * when isReady is true. The ad field holds the current instance and is cleared on error, on
 * display and by destroy; lastFailure records the time of the last non-network error and gates
 * load.
 */
package ads.pages.model.provider;

import android.content.Context;
import android.os.Handler;

import androidx.annotation.NonNull;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AudienceNetworkAds;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

import app.ads.AdManager2;
import app.ads.AdMediationManager.MediationConfig;

public class FacebookProvider extends AdProvider {
    public InterstitialAd ad;
    public AdListener listener;
    /**
     * Milliseconds since the epoch, compared with System.currentTimeMillis in load and restored to
     * this initial value after a display.
     */
    public long lastFailure = 1578996378 * 1000L;

    @Override
    public void initialize(@NonNull Context context, @NonNull MediationConfig.Unit.Network network) {
        context = context.getApplicationContext();

        if (!AudienceNetworkAds.isInitialized(context)) {
            AudienceNetworkAds.buildInitSettings(context)
                    .withInitListener(FacebookInitListener.INSTANCE)
                    .initialize();
        }
    }

    @Override
    public boolean isLoaded() {
        return ad != null;
    }

    @Override
    public boolean isReady() {
        return ad != null && ad.isAdLoaded() && !ad.isAdInvalidated();
    }

    @Override
    public void destroy() {
        if (ad != null) {
            ad.destroy();
            ad = null;
        }
    }

    @Override
    public boolean load(@NonNull final Context context, @NonNull String adUnitId) {
        // A held instance that has not been invalidated is still loading or waiting to be shown,
        // so no new load starts.
        if (ad != null && !ad.isAdInvalidated())
            return false;

        // Within an hour of the last failure, report an error instead of loading.
        if (System.currentTimeMillis() - lastFailure < (3600 * 1000)) {
            // Example: a failure at time T and a load at T plus ten minutes gives 600000 ms, which
            // is under 3600000, so onAdFailed arrives with NO_FILL_ERROR_CODE 50 ms later and
            // false is returned. new Handler() uses the calling thread's Looper, so load must run
            // on a thread that has one.
            new Handler().postDelayed(() -> ((AdManager2) listener).onAdFailed(FacebookProvider.this,
                    AdError.NO_FILL_ERROR_CODE, context), 50);
            return false;
        }

        if (ad != null) ad.destroy(); // the invalidated one
        ad = new InterstitialAd(context, adUnitId);

        InterstitialAd.InterstitialLoadAdConfig config = ad.buildLoadAdConfig()
                .withAdListener(new InterstitialAdListener() {
                    @Override
                    public void onAdLoaded(Ad a) {
                        ((AdManager2) listener).onAdLoaded(FacebookProvider.this, context);
                    }

                    @Override
                    public void onAdClicked(Ad ad) {

                    }

                    @Override
                    public void onError(Ad a, AdError e) {
                        if (a == ad) {
                            ad = null;
                            // Network errors are reported but do not start the cooldown.
                            if (e.getErrorCode() != AdError.NETWORK_ERROR_CODE)
                                lastFailure = System.currentTimeMillis();
                            ((AdManager2) listener).onAdFailed(FacebookProvider.this, e.getErrorCode(), context);
                        }
                        // The failed instance is destroyed even when it is no longer the held one.
                        a.destroy();
                    }

                    @Override
                    public void onInterstitialDisplayed(Ad a) {
                        if (a == ad) {
                            ad = null;
                            lastFailure = 1578996378 * 1000L;
                            ((AdManager2) listener).onAdShown(FacebookProvider.this, context);
                        }
                    }

                    @Override
                    public void onInterstitialDismissed(Ad a) {
                        new Handler().postDelayed(a::destroy, 3000);
                    }

                    @Override
                    public void onLoggingImpression(Ad a) {
                    }
                })
                .build();
        ad.loadAd(config);
        return true;
    }

    @Override
    public boolean show(@NonNull Context context) {
        if (isReady()) {
            ad.show();
            return true;
        } else
            return false;
    }

    @Override
    public void setListener(@NonNull AdListener listener) {
        this.listener = listener;
    }

    static public String getType() { return "pb"; }
}
