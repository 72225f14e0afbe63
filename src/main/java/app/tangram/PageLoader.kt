/*
 * Requests a playback URL for an id and hands the result to ResponseDispatcher on the main thread.
 * dispatch creates one TangramHost on first use, records the latest id in infoId, and sends a new
 * LoaderCallback carrying that id and the listener. The callback holds the loader weakly and posts
 * a ResponseDispatcher, which acts only while its id still equals infoId.
 */
package app.tangram

import android.os.Handler
import app.api.command.PlayerApi
import app.api.request.ApiCallback
import app.api.request.ApiResult
import app.player.EventDispatcher
import app.tangram.loader.TangramHost
import java.lang.ref.WeakReference
import live.coconut.Application

class PageLoader : EventDispatcher() {

    private var engine: TangramHost? = null
    private var requestId = 0
    var infoId = ""

    override fun dispatch(info: String, listener: EventDispatcher.Handler) {
        // The host is built on the first dispatch with only the application context and is reused
        // afterwards.
        if (null == engine) {
            engine = TangramHost(Application.instance.applicationContext, null, null)
        }

        val host = engine
        val apiCommand = host!!.cardEngine

        val data = HashMap<String, Any>()
        data["id"] = info
        infoId = info

        requestId = listener.hashCode()
        // A callback per request: a late result keeps its own id and listener, and
        // ResponseDispatcher drops it once a newer request is out.
        val callback = LoaderCallback(this)
        callback.infoId = infoId
        callback.listener = listener

        apiCommand.request(data, callback)
    }

    class LoaderCallback(loader: PageLoader) : ApiCallback<ApiResult> {

        val loaderRef = WeakReference(loader)
        var infoId = ""
        var listener: EventDispatcher.Handler? = null

        override fun onResult(result: ApiResult) {
            val response: PlayerApi.PlayerResponse = result as PlayerApi.PlayerResponse

            Handler(Application.instance.mainLooper).apply {
                this.post(ResponseDispatcher(this@LoaderCallback, response))
            }
        }
    }
}
