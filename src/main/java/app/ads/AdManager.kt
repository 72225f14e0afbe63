package app.ads

import android.app.Activity
import android.content.Context

import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap

/**
 * The interstitial mediation of one context: the mediation config (through AdMediationManager)
 * and one AdManager2 per configured unit, by unit key. The INTERAD bridge initializes it with the
 * config URL, then loads and shows a unit through adNetworkManagers.
 */
class AdManager private constructor(context: Context) {
    val mediationManager = AdMediationManager(context.applicationContext)

    /** Unit key to the AdManager2 that loads and shows that unit's networks in config order. */
    val adNetworkManagers: MutableMap<String, AdManager2> = ConcurrentHashMap()

    /**
     * Fetches the mediation config from url. When saveConfig accepts it (its version is newer than
     * the one held), the units are built anew from it; a refused config keeps the units held.
     * callback, which may be null, then gets the fetch's result or error. Runs the fetch's answer
     * on the calling thread's Looper, like AdMediationManager.fetchConfig.
     */
    fun initializeWithContext(activity: Activity, url: String, callback: AdMediationManager.Callback?) {
        mediationManager.fetchConfig(activity, url, object : AdMediationManager.Callback {
            override fun onResult(manager: AdMediationManager, success: Boolean) {
                if (success) {
                    adNetworkManagers.clear()
                    manager.config.units.forEach { (key, unit) ->
                        adNetworkManagers[key] = AdManager2(activity, unit)
                    }
                }
                callback?.onResult(manager, success)
            }

            override fun onError(manager: AdMediationManager, e: Exception) {
                callback?.onError(manager, e)
            }
        })
    }

    companion object {
        private val instances = WeakHashMap<Context, AdManager>()

        /** The one manager of this context, made on first use. */
        @JvmStatic
        fun getInstance(context: Context): AdManager {
            synchronized(instances) {
                return instances.getOrPut(context) { AdManager(context) }
            }
        }
    }
}
