package ads.pages.model.provider;

import android.content.Context;

import androidx.annotation.NonNull;

import app.ads.MediationConfig;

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

    abstract public void initialize2(@NonNull Context context, @NonNull MediationConfig.Network network);

    /**
     * Ad system's callback interface.
     */
    public interface AdListener {
    }
}
