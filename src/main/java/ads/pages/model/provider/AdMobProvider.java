package ads.pages.model.provider;

import android.content.Context;

import androidx.annotation.NonNull;

import c.i.b.e.a.c_2;
import c.i.b.e.a.s.e_2;
import c.i.b.e.h.a.cl2;
import c.i.b.e.h.a.el2;
import c.i.b.e.h.a.il2;

import live.coconut.Application;

import app.ads.AdManager2;
import app.ads.MediationConfig;

/**
 * Holds at most one e_2 at a time. Its callbacks report to the AdManager2 set through setListener.
 */
public class AdMobProvider extends AdProvider {
    public e_2 interstitial;
    public AdListener listener;

    @Override
    public boolean load(@NonNull Context context, @NonNull String adUnitId) {
        // Only one ad is held at a time. A second load returns false until the slot is cleared.
        if (interstitial != null)
            return false;

        // Built on the application context, not on the passed context.
        interstitial = new e_2(Application.instance.getApplicationContext());
        final e_2 ad = interstitial;
        il2 internal = ad.a;
        // The ad unit ID may be set only once per instance.
        if (internal.f != null)
            throw new IllegalStateException("The ad unit ID can only be set once on InterstitialAd.");
        internal.f = adUnitId;
        ad.a.a(new c_2() {
            @Override
            public void L() {
                // Each callback checks that ad is still the held instance. Callbacks from an ad
                // that was destroyed or replaced are then ignored.
                if (ad == interstitial) {
                    ((AdManager2) listener).onAdLoaded(AdMobProvider.this, context);
                }
            }

            @Override
            public void M() {
                if (ad == interstitial) {
                    // Clears the slot before reporting, so the listener can load again from inside
                    // onAdShown.
                    interstitial = null;
                    ((AdManager2) listener).onAdShown(AdMobProvider.this, context);
                }
            }

            @Override
            public void I() {
            }

            @Override
            public void K() {
            }

            @Override
            public void b(int errorCode) {
                if (ad == interstitial) {
                    // Clears the slot before reporting the failure, so a retry from onAdFailed is
                    // accepted.
                    interstitial = null;
                    ((AdManager2) listener).onAdFailed(AdMobProvider.this, errorCode, context);
                }
            }

            @Override
            public void onAdClicked() {
            }
        });
        interstitial.a.a(new el2(new cl2()));

        return true;
    }

    @Override
    public void destroy() {
        if (interstitial != null) {
            // Hands a null c_2 to the held instance before dropping the reference.
            interstitial.a.a((c_2) null);
            interstitial = null;
        }
    }

    @Override
    public boolean isLoaded() {
        return interstitial != null && interstitial.a.c();
    }

    @Override
    public boolean isReady() {
        return interstitial != null && interstitial.a.b();
    }

    @Override
    public boolean show(@NonNull Context context) {
        if (isReady()) {
            interstitial.a.d();
            return true;
        } else
            return false;
    }

    @Override
    public void setListener(@NonNull AdListener listener) {
        this.listener = listener;
    }

    @Override
    public void initialize2(@NonNull Context context, @NonNull MediationConfig.Network network) {
    }

    static public String getType() { return "am"; }
}
