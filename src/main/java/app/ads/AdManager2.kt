/*
 * Runs a waterfall of ad networks for one mediation unit. The constructor builds a provider for
 * each configured network whose type it knows. Loading starts at a chosen index and moves to the
 * next provider when one fails or does not load within the unit's time-out. Load and failure
 * events arrive through the AdProvider.AdListener callbacks, which cancel the pending load
 * time-out. A fresh Handler per attempt lets a late time-out tell that it has been replaced.
 */
package app.ads

import android.content.Context
import android.os.Handler
import android.util.Log

import ads.pages.model.provider.AdProvider
import ads.pages.model.provider.AdMobProvider
import ads.pages.model.provider.FacebookProvider
import ads.pages.model.provider.MoPubProvider

class AdManager2(context: Context, var mUnitConfig: AdMediationManager.MediationConfig.Unit) : AdProvider.AdListener {
    var loadTimeoutHandler: Handler? = null
    var showTimeoutHandler: Handler? = null
    /**
     * Holds seconds, not milliseconds, set when a provider reports it was shown.
     */
    var lastShownAt: Long = 0
    val mAdNets: ArrayList<AdProvider> = ArrayList()
    // The network config of each provider in mAdNets, at the same index.
    val mAdNetConfigs: ArrayList<AdMediationManager.MediationConfig.Unit.Network> = ArrayList()

    init {
        val providers = HashMap<String, Class<*>>()
        providers[AdMobProvider.getType()] = AdMobProvider::class.java
        providers[FacebookProvider.getType()] = FacebookProvider::class.java
        providers[MoPubProvider.getType()] = MoPubProvider::class.java

        // Unknown types are skipped; each provider keeps its own network in mAdNetConfigs.
        mUnitConfig.networks.forEach {
            val cls = providers[it.type]
            if (cls != null && AdProvider::class.java.isAssignableFrom(cls)) {
                // Each provider class needs a public no-argument constructor, otherwise
                // getConstructor throws and building the manager fails.
                val adProvider: AdProvider = cls.getConstructor().newInstance() as AdProvider
                adProvider.initialize(context, it)
                adProvider.setListener(this)
                mAdNets.add(adProvider)
                mAdNetConfigs.add(it)
            }
        }
    }

    fun loadAdNetwork(context: Context, idx: Int): Boolean {
        if (idx < 0 || mAdNets.size <= idx || mUnitConfig.networks.size <= idx) {
            return false
        }
        // No new load starts while any provider already holds a loaded or ready ad.
        if (mAdNets.any { it.isLoaded() || it.isReady() }) return false

        val adProvider = mAdNets[idx]
        adProvider.load(context, mAdNetConfigs[idx].adUnitId)
        cancelLoadTimeout();
        // Handler() binds to the calling thread's looper, so this must run on a looper thread.
        // timeOut is in seconds, so 120 gives a 120000 ms delay.
        val loadTimeoutHandler = Handler()
        loadTimeoutHandler.postDelayed(LoadTimeoutRunnable(loadTimeoutHandler, this, adProvider, context, idx), mUnitConfig.timeOut * 1000)
        this.loadTimeoutHandler = loadTimeoutHandler
        return true
    }

    fun cancelShowTimeout() {
        showTimeoutHandler?.removeCallbacksAndMessages(null);
        showTimeoutHandler = null;
    }

    fun cancelLoadTimeout() {
        loadTimeoutHandler?.removeCallbacksAndMessages(null);
        loadTimeoutHandler = null;
    }

    override fun onAdLoaded(sender: AdProvider, context: Context) {
        Log.d("ADMGR", "adNetworkLoaded $sender");
        cancelLoadTimeout()
    }

    override fun onAdShown(sender: AdProvider, context: Context) {
        cancelShowTimeout();
        lastShownAt = System.currentTimeMillis() / 1000;
    }

    override fun onAdFailed(sender: AdProvider, errorCode: Int, context: Context) {
        Log.d("ADMGR", "adNetworkFailedToLoad $sender")
        cancelLoadTimeout()
        val index = mAdNets.indexOf(sender)
        // indexOf gives -1 for an unknown sender, which makes index + 1 zero and skips the retry.
        // With three providers, a failure at 1 loads 2, and a failure at 2 ends the chain.
        if (index + 1 > 0 && index + 1 < mAdNets.size) {
            loadAdNetwork(context, index + 1)
        }
    }


    class LoadTimeoutRunnable(private val handler: Handler, private val manager: AdManager2, private val provider: AdProvider, private val context: Context, private val index: Int) : Runnable {
        override fun run() {
            // Only the newest time-out acts. cancelLoadTimeout or a later load replaces
            // loadTimeoutHandler, so older runnables find a mismatch and do nothing.
            if (handler == manager.loadTimeoutHandler) {
                Log.d("ADMGR", "Loading Timeout $provider");
                provider.destroy();
                manager.loadAdNetwork(context, index + 1);
            }
        }
    }

}
