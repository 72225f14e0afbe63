package ads.pages.model.provider;

import android.content.Context;

import androidx.annotation.NonNull;

import app.ads.AdMediationManager.MediationConfig;

/**
 * One interstitial slot per provider. isLoaded means an ad is held or pending. isReady means
 * show() will display it.
 */
abstract public class AdProvider {
    abstract public void destroy();

    abstract public boolean isLoaded();

    abstract public boolean isReady();

    abstract public boolean load(@NonNull Context context, @NonNull String adUnitId);

    abstract public boolean show(@NonNull Context context);

    abstract public void setListener(@NonNull AdListener listener);

    abstract public void initialize(@NonNull Context context, @NonNull MediationConfig.Unit.Network network);

    /**
     * Ad system's callback interface.
     */
    public interface AdListener {
        /** sender holds a loaded ad that show() can display. */
        void onAdLoaded(@NonNull AdProvider sender, @NonNull Context context);

        /** sender's ad is on screen; its slot is already cleared. */
        void onAdShown(@NonNull AdProvider sender, @NonNull Context context);

        /** sender's load failed with the network's errorCode; its slot is already cleared. */
        void onAdFailed(@NonNull AdProvider sender, int errorCode, @NonNull Context context);
    }
}
