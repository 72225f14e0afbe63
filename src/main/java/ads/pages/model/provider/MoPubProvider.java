/*
 * Wraps a MoPub interstitial as an AdProvider. initialize starts the SDK once, keyed by the
 * network's ad unit id. load creates an instance and forwards loaded, failed and shown events to
 * the listener, cast to AdManager2, and show displays the ad once it is ready. The ad field is the
 * only slot: load refuses while it is non-null, and it is cleared on failure, when shown and by
 * destroy.
 */
package ads.pages.model.provider;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.mopub.common.MoPub;
import com.mopub.common.SdkConfiguration;
import com.mopub.common.logging.MoPubLog;
import com.mopub.mobileads.DefaultInterstitialAdListener;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;

import app.ads.AdManager2;
import app.ads.AdMediationManager.MediationConfig;

public class MoPubProvider extends AdProvider {
    public MoPubInterstitial ad;
    public AdListener listener;

    @Override
    public void initialize(@NonNull Context context, @NonNull MediationConfig.Unit.Network network) {
        if (!MoPub.isSdkInitialized()) {
            SdkConfiguration sdkConfiguration = new SdkConfiguration.Builder(network.adUnitId)
                    .withLogLevel(MoPubLog.LogLevel.NONE)
                    .build();
            MoPub.initializeSdk(context.getApplicationContext(), sdkConfiguration, MoPubInitListener.INSTANCE);
        }
    }

    @Override
    public void destroy() {
        if (ad != null) {
            // Detaching the listener first keeps the destroyed instance from reporting back.
            ad.setInterstitialAdListener(null);
            ad.destroy();
            ad = null;
        }
    }

    @Override
    public boolean isLoaded() {
        // True while an instance is held, whether it is still loading or already loaded.
        return ad != null;
    }

    @Override
    public boolean isReady() {
        return ad != null && ad.isReady();
    }

    @Override
    public boolean load(@NonNull final Context context, @NonNull String adUnitId) {
        if (ad != null)
            return false;

        // The context must be an Activity; any other Context makes this cast throw
        // ClassCastException.
        ad = new MoPubInterstitial((Activity) context, adUnitId);

        ad.setInterstitialAdListener(new DefaultInterstitialAdListener() {
            @Override
            public void onInterstitialDismissed(MoPubInterstitial a) {
                // Destruction is delayed 3000 ms on the main Looper after dismissal; the slot was
                // already cleared when the ad was shown.
                new Handler(Looper.getMainLooper()).postDelayed(a::destroy, 3000);
            }

            @Override
            public void onInterstitialFailed(MoPubInterstitial a, MoPubErrorCode e) {
                if (a == ad) {
                    ad = null;
                    ((AdManager2) listener).onAdFailed(MoPubProvider.this, e.getIntCode(), context);
                }
                // The failed instance is destroyed even when it is no longer the held one.
                a.destroy();
            }

            @Override
            public void onInterstitialLoaded(MoPubInterstitial a) {
                ((AdManager2) listener).onAdLoaded(MoPubProvider.this, context);
            }

            @Override
            public void onInterstitialShown(MoPubInterstitial a) {
                if (a == ad) {
                    ad = null;
                    ((AdManager2) listener).onAdShown(MoPubProvider.this, context);
                }
            }

            @Override
            public void onInterstitialClicked(MoPubInterstitial a) {

            }
        });
        ad.load();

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

    static public String getType() { return "mb"; }
}
