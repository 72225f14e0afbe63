/*
 * Wraps a Google Mobile Ads interstitial as an AdProvider: load creates and starts one instance,
 * the SDK callbacks forward loaded, opened and failed events to the listener, and show displays
 * the ad once it is loaded. The interstitial field is the only slot. While it is non-null, load
 * refuses; it is cleared on open, on load failure and by destroy, which lets the next load
 * proceed. The callbacks cast the listener to AdManager2, so setListener must receive one before
 * any load.
 */
package ads.pages.model.provider;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import live.coconut.Application;

import app.ads.AdManager2;
import app.ads.AdMediationManager.MediationConfig;

/**
 * Holds at most one InterstitialAd at a time. Its callbacks report to the AdManager2 set through setListener.
 */
public class AdMobProvider extends AdProvider {
    public InterstitialAd interstitial;
    public AdListener listener;

    @Override
    public boolean load(@NonNull Context context, @NonNull String adUnitId) {
        // Returning false means an instance is already loading or waiting to be shown.
        if (interstitial != null)
            return false;

        // The instance is built on the application context; the context passed in is only
        // forwarded to the listener callbacks.
        interstitial = new InterstitialAd(Application.instance.getApplicationContext());
        // Captured so each callback can check that it still refers to the held instance; events
        // from a destroyed or replaced instance are ignored.
        final InterstitialAd ad = interstitial;
        ad.setAdUnitId(adUnitId);
        ad.setAdListener(new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdLoaded() {
                if (ad == interstitial) {
                    ((AdManager2) listener).onAdLoaded(AdMobProvider.this, context);
                }
            }

            @Override
            public void onAdOpened() {
                if (ad == interstitial) {
                    // Cleared before notifying, so a load started from onAdShown is not refused.
                    interstitial = null;
                    ((AdManager2) listener).onAdShown(AdMobProvider.this, context);
                }
            }

            @Override
            public void onAdClosed() {
            }

            @Override
            public void onAdLeftApplication() {
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                if (ad == interstitial) {
                    interstitial = null;
                    ((AdManager2) listener).onAdFailed(AdMobProvider.this, errorCode, context);
                }
            }

            @Override
            public void onAdClicked() {
            }
        });
        interstitial.loadAd(new AdRequest.Builder().build());

        return true;
    }

    @Override
    public void destroy() {
        if (interstitial != null) {
            // Hands a null AdListener to the held instance before dropping the reference.
            interstitial.setAdListener(null);
            interstitial = null;
        }
    }

    @Override
    public boolean isLoaded() {
        return interstitial != null && interstitial.isLoading();
    }

    @Override
    public boolean isReady() {
        return interstitial != null && interstitial.isLoaded();
    }

    @Override
    public boolean show(@NonNull Context context) {
        if (isReady()) {
            interstitial.show();
            return true;
        } else
            return false;
    }

    @Override
    public void setListener(@NonNull AdListener listener) {
        this.listener = listener;
    }

    @Override
    public void initialize(@NonNull Context context, @NonNull MediationConfig.Unit.Network network) {
    }

    static public String getType() { return "am"; }
}
