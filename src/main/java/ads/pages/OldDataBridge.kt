/*
 * Exports each playlist from MusicDatabase, with the default playlist placed last, as nested JSON.
 * All three methods follow the same path. They take the playlists, fetch each playlist's tracks
 * with tracksOf, and flatten each track into a map of title, subtitle, artist, image URIs,
 * duration and trackId. These maps are gathered under "old" on a top-level map. The methods differ
 * only in the containers they use, whether text fields are forced to strings, and whether the
 * caller gets a parsed JSONObject or its serialized text.
 */
package ads.pages

import app.database.MusicDatabase
import live.coconut.Application
import live.extra.model.MZDBPlaylist
import org.json.JSONArray
import org.json.JSONObject
import org.liquidplayer.javascript.JSContext

class OldDataBridge(context: JSContext): BridgeObject(context, OldDataBridge::class.java, "OLDDATA") {

    /**
     * Created once when the bridge is built and shared by every export call.
     */
    val database = MusicDatabase(Application.instance)

    /**
     * Nests tracks as a JSONArray of JSONObjects inside plain maps. JSONObject(mp) wraps the outer
     * maps and lists, and the round trip through text returns an object made only of parsed JSON
     * values.
     */
    fun DATA(): JSONObject {
        val mp = HashMap<String, Any>()

        // apply appends the default playlist to the returned list, so it is the last entry of
        // "old", even when no other playlists exist.
        val as_tps: List<MZDBPlaylist> = database.playlists.apply { add(database.defaultPlaylist) }
        val old = ArrayList<Any>()
        for (tp in as_tps) {
            // Shadows the outer map, so each playlist gets a fresh map and only the outer one
            // receives "old".
            val mp = HashMap<String, Any>()
            mp.put("title", tp.title)
            mp.put("smallImage", tp.smallImageUri.toString())
            mp.put("largeImage", tp.largeImageUri.toString())

            val tracks = JSONArray()
            val xx = database.tracksOf(tp)
            for (track in xx) {
                val tmap = HashMap<String, Any>().apply {
                    put("title", track.title)
                    put("subtitle", track.subTitle)
                    put("artist", track.artist)
                    put("smallImage", track.smallImageUri.toString())
                    put("largeImage", track.largeImageUri.toString())
                    put("duration", track.duration)
                    put("trackId", track.trackID)
                }

                tracks.put(JSONObject(tmap))
            }
            mp.put("tracks", tracks)
            old.add(mp)
        }
        mp.put("old", old)

        val str = JSONObject(mp).toString()
        return JSONObject(str)
    }


    /**
     * Produces the same shape as DATA, but collects tracks as maps in an ArrayList and leaves
     * their conversion to JSONObject when the top-level map is wrapped.
     */
    fun DATA2(): JSONObject {
        val mp = HashMap<String, Any>()

        val as_tps: List<MZDBPlaylist> = database.playlists.apply { add(database.defaultPlaylist) }
        val old = ArrayList<Any>()
        for (tp in as_tps) {
            val mp = HashMap<String, Any>()
            mp.put("title", tp.title)
            mp.put("smallImage", tp.smallImageUri.toString())
            mp.put("largeImage", tp.largeImageUri.toString())

            val tracks = ArrayList<Any>()
            val xx = database.tracksOf(tp)
            for (track in xx) {
                val tmap = HashMap<String, Any>().apply {
                    // Appending "" turns each value into a String; if trackID is numeric, an id of
                    // 42 is emitted as the JSON text "42" rather than a number. Duration is left
                    // as it is.
                    put("title", track.title+"")
                    put("subtitle", track.subTitle+"")
                    put("artist", track.artist+"")
                    put("smallImage", track.smallImageUri.toString())
                    put("largeImage", track.largeImageUri.toString())
                    put("duration", track.duration)
                    put("trackId", track.trackID+"")
                }

                tracks.add(tmap)
            }
            mp.put("tracks", tracks)
            old.add(mp)
        }
        mp.put("old", old)

        // Serializing and parsing again hands the caller a freshly parsed JSONObject instead of
        // one that wraps the maps built above.
        val str = JSONObject(mp).toString()
        return JSONObject(str)
    }

    /**
     * Builds the same data as DATA2 but returns the serialized JSON text without parsing it again.
     */
    fun DATA2STRING(): String {
        val mp = HashMap<String, Any>()

        val as_tps: List<MZDBPlaylist> = database.playlists.apply { add(database.defaultPlaylist) }
        val old = ArrayList<Any>()
        for (tp in as_tps) {
            val mp = HashMap<String, Any>()
            mp.put("title", tp.title)
            mp.put("smallImage", tp.smallImageUri.toString())
            mp.put("largeImage", tp.largeImageUri.toString())

            val tracks = ArrayList<Any>()
            val xx = database.tracksOf(tp)
            for (track in xx) {
                val tmap = HashMap<String, Any>().apply {
                    put("title", track.title+"")
                    put("subtitle", track.subTitle+"")
                    put("artist", track.artist+"")
                    put("smallImage", track.smallImageUri.toString())
                    put("largeImage", track.largeImageUri.toString())
                    put("duration", track.duration)
                    put("trackId", track.trackID+"")
                }

                tracks.add(tmap)
            }
            mp.put("tracks", tracks)
            old.add(mp)
        }
        mp.put("old", old)

        val str = JSONObject(mp).toString()
        return str
    }
}
