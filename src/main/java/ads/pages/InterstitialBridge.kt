/*
 * Lets JavaScript drive interstitial ads through AdManager. DO_INIT initializes it with a URL,
 * while LOAD and SHOW post tasks to the main looper that look up an ad-network manager by unit id,
 * falling back to "0". Loading happens only once enough seconds have passed since the last show,
 * and showing picks the first ready network and arms a delayed ShowTimeoutRunnable on the manager.
 */
package ads.pages

import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import app.ads.AdManager
import app.ads.ShowTimeoutRunnable
import app.tangram.loader.TangramHost
import org.liquidplayer.javascript.JSContext

/**
 * Passes its own class and the name "INTERAD" to BridgeObject.
 */
internal class InterstitialBridge(context: JSContext, private val helper: TangramHost) : BridgeObject(
    context,
    InterstitialBridge::class.java,
    "INTERAD"
) {

    @Suppress("UNUSED_PARAMETER", "unused")
    fun DO_INIT(url: String) {
        // Does nothing when the host has no activity; the third argument is passed as null.
        helper.activity?.let { activity ->
            AdManager.getInstance(activity)
                .initializeWithContext(activity, url, null)
        }
    }

    @Suppress("UNUSED_PARAMETER", "unused")
    fun LOAD(unitId: String?) {
        // The activity may be null here; AdLoadTask checks it before doing anything.
        helper.activity.also {
            android.os.Handler(Looper.getMainLooper()).post(AdLoadTask(it, unitId))
        }
    }

    @Suppress("UNUSED_PARAMETER", "unused")
    fun SHOW(unitId: String?) {
        val activity = helper.activity
        android.os.Handler(Looper.getMainLooper()).post(AdShowTask(activity, unitId))
    }

    internal class AdLoadTask(val activity: AppCompatActivity?, val unitId: String?) : Runnable {

        override fun run() {
            activity?.let{ ctx ->
                val manager = AdManager.getInstance(ctx)
                // A null unit id falls back to "0"; an id with no manager ends the task silently.
                val adUnitId = unitId ?: "0"
                val adNetworkManager = manager.adNetworkManagers[adUnitId] ?: return
                // Elapsed time is in seconds since currentTimeMillis is divided by 1000; with a
                // distance of 60 and a show 30 seconds ago, 30 < 60 and nothing loads.
                val elapseTime = System.currentTimeMillis() / 1000 - adNetworkManager.lastShownAt
                if (elapseTime >= adNetworkManager.mUnitConfig.showingCondition.distance) {
                    adNetworkManager.loadAdNetwork(ctx, 0)
                }
            }
        }
    }

    internal class AdShowTask(val activity: AppCompatActivity?, val unitId: String?) : Runnable {

        override fun run() {
            activity?.let { ctx ->
                val manager = AdManager.getInstance(ctx)
                val adUnitId = unitId ?: "0"
                val adNetworkManager = manager.adNetworkManagers[adUnitId] ?: return
                // Networks are tried in mAdNets order and only the first ready one is shown; if
                // none is ready, nothing happens.
                adNetworkManager.mAdNets.forEach {
                    if (it.isReady) {
                        it.show(ctx)
                        adNetworkManager.cancelShowTimeout()
                        // Handler() binds to the current looper, which is the main one because
                        // this task was posted there.
                        val handler = android.os.Handler()
                        // The runnable fires after 5,000 ms and gets the handler, the manager and
                        // the network just shown.
                        handler.postDelayed(ShowTimeoutRunnable(handler, adNetworkManager, it), 5_000)
                        // Kept on the manager so that later code on the manager can reach this
                        // handler.
                        adNetworkManager.showTimeoutHandler = handler
                        // Returns from run itself, because forEach is inline, so no further
                        // networks are considered.
                        return
                    }
                }
            }
        }
    }
}
