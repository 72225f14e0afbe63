/*
 * Google Mobile Ads listener that only logs the text of each load failure at debug level under the
 * tag Error.
 */
package ads.style;

import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.LoadAdError;

public class LoggingAdListener extends AdListener {
    public LoggingAdListener(Object listener) {
    }

    @Override
    public void onAdFailedToLoad(LoadAdError error) {
        Log.d("Error", error.toString());
    }
}
