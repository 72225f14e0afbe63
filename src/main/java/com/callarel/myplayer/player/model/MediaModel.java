/*
 * Plain holder whose public fields are set directly, as TrackParser does; nothing is checked, and
 * missing text fields come from the parser as "".
 */
package com.callarel.myplayer.player.model;

/**
 * One playable track: what the player shows and the URL it resolves, with the track's JSON as the
 * backend sent it.
 */
public class MediaModel {
    public String title;
    public String subtitle;
    public String url;
    public String artworkUrl;
    /**
     * The track's JSONObject.
     */
    public Object json;
}
