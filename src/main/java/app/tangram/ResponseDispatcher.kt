/*
 * On the main thread, if the loader is alive and the id is the latest, prepares the listener's
 * player with a media source built from the response URL, and otherwise falls back to reporting
 * playback completed.
 */
package app.tangram

import android.net.Uri
import app.api.command.PlayerApi
import app.player.ExoVideoPlayer
import app.player.download.DownloadUtil
import app.player.playlist.PlaylistManager
import live.coconut.Application

class ResponseDispatcher(private val callback: PageLoader.LoaderCallback, private val response: PlayerApi.PlayerResponse) : Runnable {

    override fun run() {
        // If the loader has been collected, the response is dropped silently.
        val loader: PageLoader? = callback.loaderRef.get()
        loader?.apply {
            // only handle the response of the most recent request
            if (callback.infoId == infoId) {
                var uri: Uri? = null
                response.url?.let {
                    uri = Uri.parse(response.url)
                }

                val source = uri?.let {
                    ExoVideoPlayer.buildMediaSource(it, DownloadUtil.getInstance(Application.instance).buildDataSourceFactory())
                }

                source?.let {
                    // The listener must be an ExoVideoPlayer.Callback, and the fallback also needs
                    // its player's listener to be a PlaylistManager.PlaybackCompletionCallback, or
                    // a ClassCastException is thrown.
                    ExoVideoPlayer.prepare((callback.listener!! as ExoVideoPlayer.Callback).videoPlayer, it)
                }?:
                run {
                    (callback.listener!! as ExoVideoPlayer.Callback).videoPlayer.listener?.let {
                        (it as PlaylistManager.PlaybackCompletionCallback).onPlaybackCompleted()
                    }
                }
            }
        }
    }
}
