/*
 * Lets script code in a JSContext drive the shared PlayerController: playing, pausing, seeking,
 * stopping, loading or extending the queue, opening the player and sleep-timer screens, and
 * reading playback state. Commands that touch playback or start activities are wrapped in the
 * Runnable classes at the bottom and posted to the main looper, so the JS call returns before they
 * run. SET_SHUFFLE, SET_REPEAT, ADD_LATER, ADD_UPNEXT and MEDIA_UPNEXT instead act on the calling
 * thread. Track lists arrive as JSArray values and become JSONObjects, then MediaModel objects via
 * TrackParser. MEDIA_INFO reads state on the main thread and replies through a callback on the
 * worker handler.
 */
package ads.pages

import android.content.Intent
import android.os.Handler
import app.player.controller.PlayerController
import app.media.parser.TrackParser
import com.callarel.myplayer.player.model.MediaModel
import live.coconut.Application
import live.coconut.player.playerview.MusicPlayerViewActivity
import live.coconut.sleeptimer.ui.SleepTimerActivity
import org.json.JSONArray
import org.json.JSONObject
import org.liquidplayer.javascript.JSArray
import org.liquidplayer.javascript.JSContext
import org.liquidplayer.javascript.JSFunction
import org.liquidplayer.javascript.JSValue

class PlayerBridge(context: JSContext):
    BridgeObject(context, PlayerBridge::class.java, "PLAYER") {


    /**
     * Each posting method builds a new Handler on the main looper, and the action runs after the
     * method has returned.
     */
    fun STOP() {
        Handler(Application.instance.mainLooper).post(StopAction())
    }

    fun SHOW_PLAYER() {
        Handler(Application.instance.mainLooper).post(ShowPlayerAction())
    }

    fun SHOW_SLEEPTIMER() {
        Handler(Application.instance.mainLooper).post(ShowSleepTimerAction())
    }

    fun OPEN_PLAYER() {
        Handler(Application.instance.mainLooper).post(OpenPlayerAction())
    }

    fun PLAY() {
        Handler(Application.instance.mainLooper).post(PlayAction())
    }

    fun PAUSE() {
        Handler(Application.instance.mainLooper).post(PauseAction())
    }

    fun SEEK_TO(millis: Long) {
        Handler(Application.instance.mainLooper).post(SeekToAction(millis))
    }


    /**
     * Stored as 1 for on and 0 for off; MEDIA_INFO reads it back as shuffleMode == 1.
     */
    fun SET_SHUFFLE(shuffle: Boolean) {
        if(shuffle){
            PlayerController.InstanceHolder.instance.shuffleMode = 1
        }else {
            PlayerController.InstanceHolder.instance.shuffleMode = 0
        }
    }

    /**
     * The mode number is passed to the playlist unchecked; when no player exists the call does
     * nothing.
     */
    fun SET_REPEAT(repeat: Int) {

        val player = PlayerController.InstanceHolder.instance.player

        if(player!= null){
            player.playlist.repeatMode = repeat
        }
    }

    /**
     * Input other than a JSArray yields an empty list, and elements that are not JSValue are
     * skipped. Each kept element goes through its JSON text into a JSONObject and is parsed with
     * an empty second argument, unlike the "source." used by ADD_LATER and ADD_UPNEXT. Parsing
     * happens on the calling thread; only playback and opening the player are posted.
     */
    fun PLAY_TRACKS(_tracks: Any, position: Int, shuffle: Boolean) {
        val tracks = ArrayList<JSONObject>()
        if (_tracks is JSArray) {
            for (_track in _tracks) {
                if (_track is JSValue) {
                    val track = _track.toJSON()
                    tracks.add(JSONObject(track))
                }
            }
        }

        val atracks = ArrayList<MediaModel>()
        for (t in tracks) {
            atracks.add(TrackParser.parse(t, ""))
        }
        Handler(Application.instance.mainLooper).post(PlayTracksAction(atracks, position, shuffle))
    }

    /**
     * Converts tracks exactly as PLAY_TRACKS does; only the posted action differs, since it starts
     * playback without opening the player screen.
     */
    fun PLAY_TRACKS_WITHOUT_PLAYER(_tracks: Any, position: Int, shuffle: Boolean) {
        val tracks = ArrayList<JSONObject>()
        if (_tracks is JSArray) {
            for (_track in _tracks) {
                if (_track is JSValue) {
                    val track = _track.toJSON()
                    tracks.add(JSONObject(track))
                }
            }
        }

        val atracks = ArrayList<MediaModel>()
        for (t in tracks) {
            atracks.add(TrackParser.parse(t, ""))
        }
        Handler(Application.instance.mainLooper).post(PlayTracksWithoutPlayerAction(atracks, position, shuffle))
    }

    /**
     * Appends the parsed tracks to the end of both the original playlist and the live queue, then
     * notifies the playlist manager. Nothing changes when there is no player, no parsed tracks, or
     * either list is null.
     */
    fun ADD_LATER(_tracks: Any) {
        val tracks = ArrayList<JSONObject>()
        if (_tracks is JSArray) {
            for (_track in _tracks) {
                if (_track is JSValue) {
                    val track = _track.toJSON()
                    tracks.add(JSONObject(track))
                }
            }
        }

        val atracks = ArrayList<MediaModel>()
        for (t in tracks) {
            atracks.add(TrackParser.parse(t, "source."))
        }

        val pc = PlayerController.InstanceHolder.instance
        val exo = pc.player
        if(exo ==null || atracks.size==0){
            return
        }

        val pm = exo.queue.playlistManager
        val original = pm.originalPlaylist
        val queue = pm.playlist
        if(original ==null || queue == null) return


        original.addAll(atracks)
        queue.addAll(atracks)
        if (atracks.size > 0) {
            pm.notifyPlayerChanged()
        }

    }

    /**
     * Like ADD_LATER, this appends to the end of the original playlist, but in the queue it
     * inserts the tracks right after the current index. With currentIndex 2 and three tracks, they
     * take queue positions 3, 4 and 5, and later items move back by three.
     */
    fun ADD_UPNEXT(_tracks: Any) {
        val tracks = ArrayList<JSONObject>()
        if (_tracks is JSArray) {
            for (_track in _tracks) {
                if (_track is JSValue) {
                    val track = _track.toJSON()
                    tracks.add(JSONObject(track))
                }
            }
        }

        val atracks = ArrayList<MediaModel>()
        for (t in tracks) {
            atracks.add(TrackParser.parse(t, "source."))
        }

        val pc = PlayerController.InstanceHolder.instance
        val exo = pc.player
        if(exo ==null || atracks.size==0){
            return
        }

        val pm = exo.queue.playlistManager
        val original = pm.originalPlaylist
        val queue = pm.playlist
        if(original ==null || queue == null) return


        original.addAll(atracks)
        // insert right after the item that is currently playing
        queue.addAll(pm.currentIndex + 1, atracks)
        if (atracks.size > 0) {
            pm.notifyPlayerChanged()
        }
    }


    fun PLAY_NEXT(pos: Int) {
        Handler(Application.instance.mainLooper).post(PlayNextAction(pos))
    }


    /**
     * Reads the controller's playlist on the calling thread and returns each item's json in queue
     * order; an empty playlist gives an empty array.
     */
    fun MEDIA_UPNEXT(): JSONArray {
        val playlist = PlayerController.InstanceHolder.instance.playlist

        val jarray = JSONArray()
        for (index in playlist.indices) {
            jarray.put(playlist[index].json)
        }
        return jarray
    }

    /**
     * If any step of gathering state throws, including the cast of currentMedia.json to
     * JSONObject, the exception is dropped and callback is never called. A null callback is
     * accepted, and the state is still read.
     */
    fun MEDIA_INFO(callback: JSFunction?) {
        Handler(Application.instance.mainLooper).post {
            try {

                val controller = PlayerController.InstanceHolder.instance
                val currentMedia = controller.currentMedia
                val json = currentMedia.json as JSONObject
                val currentDuration = controller.position
                val duration = controller.duration
                val state = controller.playState
                val shuffle = controller.shuffleMode == 1
                val repeat = controller.repeatMode
                val data = JSONObject().apply {
                    put("currentMedia", json)
                    put("currentDuration", currentDuration)
                    put("duration", duration)
                    put("state", state)
                    put("shuffle", shuffle)
                    put("repeat", repeat)
                    put("isPlaying", controller.isPlaying)
                }

                // Runs the callback on the worker handler, with this bridge as its receiver and
                // the state object as its only argument; errors it throws are printed, not passed
                // on.
                Application.instance.workerHandler.post {
                    try {
                        callback?.call(this, data)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            } catch (e: Exception) {
            }
        }
    }


    internal class StopAction() : Runnable {
        override fun run() {
            PlayerController.InstanceHolder.instance.stopPlaybackAndMonitor();
        }
    }


    /**
     * Starts playback first, then launches the player screen, both on the main thread.
     */
    internal class PlayTracksAction(private val tracks: ArrayList<MediaModel>, private val position: Int, private val shuffle: Boolean) : Runnable {
        override fun run() {
            PlayerController.InstanceHolder.instance.playPlaylist(tracks, position, shuffle);

            val context = Application.instance
            val intent = Intent(context, MusicPlayerViewActivity::class.java)
            // Starting an activity from the Application context rather than an Activity requires
            // FLAG_ACTIVITY_NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }
    internal class PlayTracksWithoutPlayerAction(private val tracks: ArrayList<MediaModel>, private val position: Int, private val shuffle: Boolean) : Runnable {
        override fun run() {
            PlayerController.InstanceHolder.instance.playPlaylist(tracks, position, shuffle);
        }
    }

    /**
     * Opens the player screen just as OpenPlayerAction does; neither action touches playback.
     */
    internal class ShowPlayerAction() : Runnable {
        override fun run() {
            val context = Application.instance
            context.startActivity(Intent(context, MusicPlayerViewActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            })

        }
    }

    internal class OpenPlayerAction() : Runnable {
        override fun run() {
            val context = Application.instance
            val intent = Intent(context, MusicPlayerViewActivity::class.java)

            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)

        }
    }
    internal class ShowSleepTimerAction() : Runnable {
        override fun run() {
            val context = Application.instance
            context.startActivity(Intent(context, SleepTimerActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }
    internal class PauseAction() : Runnable {
        override fun run() {
            PlayerController.InstanceHolder.instance.pause();
        }
    }
    internal class PlayAction() : Runnable {
        override fun run() {
            PlayerController.InstanceHolder.instance.play();
        }
    }

    internal class SeekToAction(private val millis: Long) : Runnable {
        override fun run() {
            PlayerController.InstanceHolder.instance.seekTo(millis);
        }
    }
    /**
     * Passes pos unchanged to moveQueueItemToNext on the main thread.
     */
    internal class PlayNextAction(private val pos: Int) : Runnable {
        override fun run() {
            PlayerController.InstanceHolder.instance.moveQueueItemToNext(pos);
        }
    }
}
