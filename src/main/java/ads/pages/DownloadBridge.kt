package ads.pages

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import ads.pages.model.DownloadCacheManager
import app.player.download.DownloadUtil
import app.tangram.loader.TangramHost
import c.a.a.g_2
import c.a.a.n
import c.i.b.c.c1.l
import c.i.b.c.c1.r
import c.i.b.c.c1.v
import c.i.b.c.g1.d_2
import c.i.b.c.g1.f_2
import c.i.b.c.j1.o
import c.i.b.c.u
import c.i.b.f.e0.h_2
import com.afollestad.materialdialogs.internal.list.SingleChoiceDialogAdapter
import com.callarel.myplayer.player.playback.exoplayer.download.R567DownloadService
import com.google.android.exoplayer2.offline.DownloadRequest
import com.google.android.exoplayer2.offline.StreamKey
import org.json.JSONArray
import org.json.JSONObject
import org.liquidplayer.javascript.JSContext
import org.liquidplayer.javascript.JSFunction
import java.io.IOException
import java.util.Collections

/**
 * Bridge exposed as "GIN". Arguments are nullable because the JavaScript side may leave them out.
 */
internal class DownloadBridge(context: JSContext, helper: TangramHost) :
    BridgeObject(
        context,
        DownloadBridge::class.java,
        "GIN"
    ) {

    private var mHelper: TangramHost? = helper

    @Suppress("UNUSED_PARAMETER")
    fun GET_IT_NOW(id: String?, url: String?, title: String?, ext: String?, rqType: String?) {
        // Nothing starts without both an id and a url. The title, ext and rqType arguments are
        // ignored.
        if (url == null || id == null) return
        // Runs on the main looper, where the quality dialog below is later shown.
        Handler(Looper.getMainLooper()).post(DownloadStarter(url, id))
    }

    @Suppress("UNUSED_PARAMETER")
    fun GET_THEM_ALL(callback: JSFunction?) {
        // Handler() binds to the calling thread's Looper, so this block runs later on that thread.
        Handler().post {
            val manager = DownloadCacheManager.getInstance(mHelper!!.tempAct)
            // The in-memory map is loaded from the download index only while it is empty. Later
            // calls reuse what is already there.
            if (manager.downloads.size == 0) {
                try {
                    val cursor = (manager.downloadIndex as l).a()
                    // the download cursor is closed through its database cursor
                    (cursor as l.b).a.use {
                        while (cursor.q()) {
                            val download = cursor.a()
                            // Keyed by request id, so a repeated id overwrites the earlier entry.
                            manager.downloads[download.a.id] = download
                        }
                    }
                } catch (e: IOException) {
                    // A failed query keeps whatever was loaded so far and still answers the
                    // callback below.
                    o.b(
                        DownloadCacheManager::class.java.toString(),
                        "Failed to query downloads",
                        e
                    )
                }
            }
            val downloads = DownloadCacheManager.getInstance(mHelper!!.tempAct).downloads
            val items = JSONArray()
            // An empty map yields {"items": []}.
            for (entry in downloads) {
                val (_, download) = entry
                items.put(JSONObject().apply {
                    put("id", download.a.id)
                    put("state", download.b)
                    put("contentLength", download.e)
                    put("rqType", download.a.type)
                    put("originUrl", download.a.uri.toString())
                })
            }
            val result = JSONObject()
            result.put("items", items)
            // Without a callback the list is built but returned to no one.
            callback?.call(this, result)
            Unit
        }
    }

    /**
     * Holds only the most recent helper. Each new download replaces it.
     */
    private var downloadHelper: r? = null

    private inner class DownloadStarter(val url: String, val id: String) : Runnable {

        override fun run() {
            val activity = mHelper!!.tempAct
            val context = activity.applicationContext
            val uri = Uri.parse(url)

            if (uri != null) {
                // create download helper
                val downloadHelper = r.a(
                    context!!, uri,
                    DownloadUtil.getInstance(mHelper!!.tempAct).buildDataSourceFactory(),
                    u(context)
                )
                val callback: r.b = PrepareCallback(context, uri)
                // prepare: a media source is prepared first, otherwise the callback is posted right away
                c.e.a.u.i_2.c(downloadHelper.j == null)
                // The callback is stored before preparation so that either path below reaches it.
                downloadHelper.j = callback
                val mediaSource = downloadHelper.d
                if (mediaSource != null) {
                    downloadHelper.k = r.f_2(mediaSource, downloadHelper)
                } else {
                    downloadHelper.h.post { downloadHelper.a(callback) }
                }
                this@DownloadBridge.downloadHelper = downloadHelper
            }
        }

        /**
         * If no video or audio renderer has tracks, the whole content is queued at once. Otherwise
         * the user picks one quality from a dialog. Every path ends with helper.b().
         */
        private inner class PrepareCallback(val context: Context, val uri: Uri) : r.b {

            override fun a(helper: r) {
                c.e.a.u.i_2.c(helper.i)
                val mappedTrackInfo = helper.m[0]
                if (!TrackTypeChecker.hasSelectableTracks(mappedTrackInfo)) {
                    // download request for the content id without custom data
                    val downloadRequest = if (helper.d == null) {
                        DownloadRequest(id, helper.a, helper.b, Collections.emptyList<StreamKey>(), helper.c_4, null)
                    } else {
                        c.e.a.u.i_2.c(helper.i)
                        val streamKeys = ArrayList<StreamKey>()
                        val selections = ArrayList<f_2>()
                        // Selections are gathered per period and cleared between periods. Each
                        // period's selections become stream keys for that period only.
                        for (periodIndex in 0 until helper.n.size) {
                            selections.clear()
                            for (rendererIndex in 0 until helper.n[periodIndex].size) {
                                selections.addAll(helper.n[periodIndex][rendererIndex])
                            }
                            streamKeys.addAll(helper.k.i[periodIndex].a(selections))
                        }
                        DownloadRequest(id, helper.a, helper.b, streamKeys, helper.c_4, null)
                    }
                    v.a(context, R567DownloadService::class.java, downloadRequest, false)
                    helper.b()
                    return
                }

                val resources = context.resources
                val formatHelper = c.i.b.c.h1.a(resources)

                val nameList = ArrayList<String>()
                val keyList = ArrayList<StreamKey>()

                // nameList and keyList are filled in step, so nameList[2] describes the track at
                // keyList[2], e.g. StreamKey(renderer, group, track).
                for (i in 0 until mappedTrackInfo.a) {
                    if (TrackTypeChecker.hasSelectableTrackAt(mappedTrackInfo, i)) {
                        val trackGroups = mappedTrackInfo.c[i]
                        for (j in 0 until trackGroups.length) {
                            val trackGroup = trackGroups[j]
                            for (k in 0 until trackGroup.length) {
                                // 4: format handled
                                if (mappedTrackInfo.a(i, j, k) == 4) {
                                    nameList.add(formatHelper.d(trackGroup.getFormat(k)))
                                    keyList.add(StreamKey(i, j, k))
                                }
                            }
                        }
                    }
                }

                val dialog = g_2(mHelper!!.tempAct, g_2.r)
                dialog.a(null, "Choose the quality:")
                // The chosen index maps straight into keyList. The request is typed "hls" and
                // carries just that one key.
                val onQualitySelected: (g_2, Int, CharSequence) -> Unit = { _, index, _ ->
                    val downloadRequest = DownloadRequest(
                        id, "hls", uri, h_2.b(keyList[index]),
                        null, null
                    )
                    v.a(context, R567DownloadService::class.java, downloadRequest, false)
                }
                // An existing single-choice list has its items replaced. Any other list type
                // throws.
                if (d.a.b.b.a.b(dialog) != null) {
                    Log.w(
                        "MaterialDialogs",
                        "Prefer calling updateListItemsSingleChoice(...) over listItemsSingleChoice(...) again."
                    )
                    val adapter = d.a.b.b.a.b(dialog)
                    if (adapter !is SingleChoiceDialogAdapter) {
                        throw IllegalStateException(
                            "updateListItemsSingleChoice(...) can't be used before you've created a single choice list dialog."
                        )
                    }
                    adapter.a(nameList, onQualitySelected)
                } else {
                    d.a.b.b.a.a(dialog, n.POSITIVE, true)
                    d.a.b.b.a.a(dialog, SingleChoiceDialogAdapter(dialog, nameList, null, 0, true, onQualitySelected), null, 2)
                }
                dialog.l.add { }
                dialog.setOnDismissListener(c.a.a.p.a(dialog))
                dialog.show()
                // Called right after show(), without waiting for a choice. The listener still has
                // keyList and uri.
                helper.b()
            }

            /**
             * On a preparation failure nothing is queued.
             */
            override fun a(helper: r, e: IOException) {
                helper.b()
            }
        }
    }

    /**
     * These checks decide between a direct download and a quality choice.
     */
    companion object TrackTypeChecker {

        fun hasSelectableTracks(mappedTrackInfo: d_2.a): Boolean {
            for (i in 0 until mappedTrackInfo.a) {
                if (hasSelectableTrackAt(mappedTrackInfo, i)) return true
            }
            return false
        }

        fun hasSelectableTrackAt(mappedTrackInfo: d_2.a, rendererIndex: Int): Boolean {
            // A renderer counts only if it has at least one track group and its type is 2 or 1.
            val hasTracks = mappedTrackInfo.c[rendererIndex].length != 0
            val trackType = mappedTrackInfo.b[rendererIndex]
            // 2: video, 1: audio
            return hasTracks && (trackType == 2 || trackType == 1)
        }

    }
}
