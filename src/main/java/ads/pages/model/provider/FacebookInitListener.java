/*
 * Shared singleton passed to Audience Network initialization; when initialization completes it
 * logs the result's message at debug level under a fixed tag.
 */
package ads.pages.model.provider;

import android.util.Log;

import com.facebook.ads.AudienceNetworkAds;

public final class FacebookInitListener implements com.facebook.ads.AudienceNetworkAds.InitListener {
    public final static FacebookInitListener INSTANCE = new FacebookInitListener();

    @Override
    public final void onInitialized(AudienceNetworkAds.InitResult result) {
        Log.d("FBAudienceNetwork", result.getMessage());
    }

    private FacebookInitListener() {
    }
}
