/*
 * Gives JavaScript two download calls backed by the ExoPlayer offline API. GET_IT_NOW posts a
 * DownloadStarter to the main looper, which builds an HLS DownloadHelper and prepares it;
 * PrepareCallback then either queues the whole content or lets the user pick one quality, and in
 * both cases sends an add-download request to R567DownloadService. GET_THEM_ALL fills the shared
 * DownloadCacheManager map from its download index when the map is empty, then reports every entry
 * as JSON to a JavaScript callback. TrackTypeChecker decides which renderers count as video or
 * audio with tracks, and mHelper supplies the activity for every path.
 */
package ads.pages

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import ads.pages.model.DownloadCacheManager
import app.player.download.DownloadUtil
import app.tangram.loader.TangramHost
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.callbacks.onDismiss
import com.afollestad.materialdialogs.list.listItemsSingleChoice
import com.callarel.myplayer.player.playback.exoplayer.download.R567DownloadService
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.offline.DownloadHelper
import com.google.android.exoplayer2.offline.DownloadRequest
import com.google.android.exoplayer2.offline.DownloadService
import com.google.android.exoplayer2.offline.StreamKey
import com.google.android.exoplayer2.trackselection.MappingTrackSelector
import com.google.android.exoplayer2.ui.DefaultTrackNameProvider
import com.google.android.exoplayer2.util.Log
import com.google.android.exoplayer2.util.MimeTypes
import com.google.common.collect.ImmutableList
import org.json.JSONArray
import org.json.JSONObject
import org.liquidplayer.javascript.JSContext
import org.liquidplayer.javascript.JSFunction
import java.io.IOException

/**
 * Passes its own class and the name "GIN" to BridgeObject.
 */
internal class DownloadBridge(context: JSContext, helper: TangramHost) :
    BridgeObject(
        context,
        DownloadBridge::class.java,
        "GIN"
    ) {

    /**
     * Source of the activity used for the download cache, the data source factory and the quality
     * dialog.
     */
    private var mHelper: TangramHost? = helper

    /**
     * Only url and id are used; title, ext and rqType are ignored.
     */
    @Suppress("UNUSED_PARAMETER")
    fun GET_IT_NOW(id: String?, url: String?, title: String?, ext: String?, rqType: String?) {
        // A null url or id returns without starting anything.
        if (url == null || id == null) return
        // Posting to the main looper means the helper is built there and the quality dialog in
        // PrepareCallback is shown from that thread.
        Handler(Looper.getMainLooper()).post(DownloadStarter(url, id))
    }

    @Suppress("UNUSED_PARAMETER")
    fun GET_THEM_ALL(callback: JSFunction?) {
        // Handler() binds to the calling thread's looper, so this block runs later on that same
        // thread.
        Handler().post {
            val manager = DownloadCacheManager.getInstance(mHelper!!.activity)
            // The index is read only while the map is empty; once filled, the map is reported as
            // it stands.
            if (manager.downloads.size == 0) {
                try {
                    val cursor = manager.downloadIndex.getDownloads()
                    // the download cursor is closed after the loop
                    cursor.use {
                        while (cursor.moveToNext()) {
                            val download = cursor.download
                            // Entries are keyed by request id, so a repeated id keeps only the
                            // last download read.
                            manager.downloads[download.request.id] = download
                        }
                    }
                } catch (e: IOException) {
                    // Entries put before the failure stay in the map and are still reported below.
                    Log.w(
                        DownloadCacheManager::class.java.toString(),
                        "Failed to query downloads",
                        e
                    )
                }
            }
            val downloads = manager.downloads
            val items = JSONArray()
            for (entry in downloads) {
                val (_, download) = entry
                items.put(JSONObject().apply {
                    put("id", download.request.id)
                    put("state", download.state)
                    put("contentLength", download.contentLength)
                    // org.json drops a key whose value is null, so a download without a mime type
                    // has no rqType field.
                    put("rqType", download.request.mimeType)
                    put("originUrl", download.request.uri.toString())
                })
            }
            val result = JSONObject()
            result.put("items", items)
            // The JSON is passed with this bridge as the receiver; with a null callback the result
            // is built and dropped.
            callback?.call(this, result)
            Unit
        }
    }

    /**
     * Holds the most recently created helper; each new start replaces the reference.
     */
    private var downloadHelper: DownloadHelper? = null

    /**
     * The id becomes the download request id in both branches of PrepareCallback.
     */
    private inner class DownloadStarter(val url: String, val id: String) : Runnable {

        override fun run() {
            val activity = mHelper!!.activity
            val context = activity.applicationContext
            val uri = Uri.parse(url)

            if (uri != null) {
                // create download helper
                // HLS: onPrepared reads the tracks of prepared media and types its request HLS
                val downloadHelper = DownloadHelper.forHls(
                    context!!, uri,
                    DownloadUtil.getInstance(activity).buildDataSourceFactory(),
                    DefaultRenderersFactory(context)
                )
                // prepare: a media source is prepared first, otherwise the callback is posted right away
                downloadHelper.prepare(PrepareCallback(context, uri))
                // Stored after prepare has begun, so a second GET_IT_NOW overwrites the reference
                // while the first helper may still be preparing.
                this@DownloadBridge.downloadHelper = downloadHelper
            }
        }

        /**
         * If no video or audio renderer has tracks, the whole content is queued at once. Otherwise
         * the user picks one quality from a dialog. Every path ends with helper.release().
         */
        private inner class PrepareCallback(val context: Context, val uri: Uri) : DownloadHelper.Callback {

            /**
             * Only the track mapping of period 0 is inspected.
             */
            override fun onPrepared(helper: DownloadHelper) {
                val mappedTrackInfo = helper.getMappedTrackInfo(0)
                if (!TrackTypeChecker.hasSelectableTracks(mappedTrackInfo)) {
                    // download request for the content id without custom data
                    val downloadRequest = helper.getDownloadRequest(id, null)
                    // The final false asks DownloadService to start R567DownloadService without
                    // bringing it to the foreground.
                    DownloadService.sendAddDownload(context, R567DownloadService::class.java, downloadRequest, false)
                    helper.release()
                    return
                }

                val resources = context.resources
                val trackNameProvider = DefaultTrackNameProvider(resources)

                // The two lists grow in step, so position n in nameList names keyList[n] and the
                // dialog index maps straight to a key.
                val nameList = ArrayList<String>()
                val keyList = ArrayList<StreamKey>()

                // Renderers that fail hasSelectableTrackAt, such as text, add nothing to either
                // list.
                for (i in 0 until mappedTrackInfo.rendererCount) {
                    if (TrackTypeChecker.hasSelectableTrackAt(mappedTrackInfo, i)) {
                        val trackGroups = mappedTrackInfo.getTrackGroups(i)
                        for (j in 0 until trackGroups.length) {
                            val trackGroup = trackGroups[j]
                            for (k in 0 until trackGroup.length) {
                                // 4: format handled
                                if (mappedTrackInfo.getTrackSupport(i, j, k) == C.FORMAT_HANDLED) {
                                    // Example: if renderer 0 is video with one group of three
                                    // handled tracks, the lists get three names and keys (0,0,0),
                                    // (0,0,1), (0,0,2); picking the second name queues
                                    // StreamKey(0,0,1).
                                    nameList.add(trackNameProvider.getTrackName(trackGroup.getFormat(k)))
                                    keyList.add(StreamKey(i, j, k))
                                }
                            }
                        }
                    }
                }

                // The dialog is built on the activity, not the application context, because a
                // dialog needs an activity window.
                val dialog = MaterialDialog(mHelper!!.activity, MaterialDialog.DEFAULT_BEHAVIOR)
                dialog.title(null, "Choose the quality:")
                // The chosen index maps straight into keyList. The request is typed HLS and
                // carries just that one key.
                val onQualitySelected: (MaterialDialog, Int, CharSequence) -> Unit = { _, index, _ ->
                    val downloadRequest = DownloadRequest.Builder(id, uri).setMimeType(MimeTypes.APPLICATION_M3U8)
                        .setStreamKeys(ImmutableList.of(keyList[index]))
                        .build()
                    DownloadService.sendAddDownload(context, R567DownloadService::class.java, downloadRequest, false)
                }
                // An existing single-choice list has its items replaced.
                dialog.listItemsSingleChoice(items = nameList, initialSelection = 0, waitForPositiveButton = true, selection = onQualitySelected)
                dialog.onDismiss { }
                dialog.show()
                // Release is safe to do before the user chooses, since the selection lambda uses
                // only id, uri, context and keyList, never the helper.
                helper.release()
            }

            override fun onPrepareError(helper: DownloadHelper, e: IOException) {
                // On failure no request is sent and nothing is reported back to JavaScript.
                helper.release()
            }
        }
    }

    /**
     * Stateless checks shared by onPrepared's early exit and its track loop.
     */
    companion object TrackTypeChecker {

        /**
         * Returns true at the first passing renderer; zero renderers gives false, which sends the
         * whole-content path.
         */
        fun hasSelectableTracks(mappedTrackInfo: MappingTrackSelector.MappedTrackInfo): Boolean {
            for (i in 0 until mappedTrackInfo.rendererCount) {
                if (hasSelectableTrackAt(mappedTrackInfo, i)) return true
            }
            return false
        }

        fun hasSelectableTrackAt(mappedTrackInfo: MappingTrackSelector.MappedTrackInfo, rendererIndex: Int): Boolean {
            // Both conditions must hold: an audio renderer with no groups, or a text renderer with
            // groups, returns false.
            val hasTracks = mappedTrackInfo.getTrackGroups(rendererIndex).length != 0
            val trackType = mappedTrackInfo.getRendererType(rendererIndex)
            // 2: video, 1: audio
            return hasTracks && (trackType == C.TRACK_TYPE_VIDEO || trackType == C.TRACK_TYPE_AUDIO)
        }

    }
}
