/*
 * Builds a MediaModel from a track JSONObject, reading its fields either on the track or in a
 * nested object chosen by a dotted prefix.
 */
package app.media.parser;

import com.callarel.myplayer.player.model.MediaModel;

import org.json.JSONObject;

/**
 * Reads a track sent by the backend script into a MediaModel.
 */
public class TrackParser {

    /**
     * The prefix says where the fields sit: "" on the track itself, "source." in its nested
     * "source" object. The whole track is kept in json. A track without url is asked for by its
     * trackId, which the backend also resolves.
     */
    public static MediaModel parse(JSONObject track, String prefix) {
        JSONObject fields = track;
        // Each non-empty part of the prefix steps one object deeper; "" splits to [""] and leaves
        // fields as the track. A missing level gives an empty object, so every field then reads as
        // "".
        for (String name : prefix.split("\\.")) {
            if (!name.isEmpty()) {
                JSONObject nested = fields.optJSONObject(name);
                fields = nested != null ? nested : new JSONObject();
            }
        }
        MediaModel media = new MediaModel();
        media.title = fields.optString("title");
        media.subtitle = fields.optString("subtitle");
        // Falls back to trackId's text, and to "" when both are absent; artwork likewise tries
        // largeImage, then smallImage, then "".
        media.url = fields.optString("url", fields.optString("trackId"));
        media.artworkUrl = fields.optString("largeImage", fields.optString("smallImage"));
        media.json = track;
        return media;
    }
}
