/*
 * Destroys a provider whose show has timed out, but only while its handler is still the manager's
 * current show time-out handler.
 */
package app.ads

import android.os.Handler
import android.util.Log

import ads.pages.model.provider.AdProvider

class ShowTimeoutRunnable(private val handler: Handler, private val manager: AdManager2, private val adNetwork: AdProvider) : Runnable {
    override fun run() {
        if (handler == manager.showTimeoutHandler) {
            Log.d("ADMGR", "Showing Timeout $adNetwork");
            adNetwork.destroy();
        }
    }
}
