/*
 * Stateless singleton handed to MoPub SDK initialization; its completion callback does nothing, so
 * initialization finishes silently.
 */
package ads.pages.model.provider;

import com.mopub.common.SdkInitializationListener;

final public class MoPubInitListener implements SdkInitializationListener {
    public final static MoPubInitListener INSTANCE = new MoPubInitListener();

    private MoPubInitListener() {
    }

    @Override
    public final void onInitializationFinished() {
    }
}
