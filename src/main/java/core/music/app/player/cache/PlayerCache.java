/*
 * Holds floating windows in a static map by tag, alongside the Builder that describes one. get
 * tolerates a map that was never created, so lookups work before any window exists. The map and
 * the builder's fields are public and changed in place, so windows are added, removed and
 * configured from outside this class.
 */
package core.music.app.player.cache;

import android.content.Context;
import android.view.View;

import java.util.Map;

import app.player.cache.Listener;
import app.player.cache.PlayerMarker;

/**
 * The floating windows by tag. FloatPlayerView.createWindow fills a Builder, makes the window
 * (app.player.cache.AnimationState) and puts it in entries; FloatWindowBase.dismiss removes it.
 */
public class PlayerCache {

    /** Created on first use by the window's creator. */
    public static Map<String, PlayerWindow> entries;

    /** The window registered under tag, or null. */
    public static PlayerWindow get(String tag) {
        // A null map counts as no windows, so this returns null instead of throwing.
        return entries == null ? null : entries.get(tag);
    }

    /** What a floating window is made of. Sizes and offsets are in pixels. */
    public static class Builder {
        public Context context;
        /** The window's content; when null, layoutRes is inflated. */
        public View view;
        public int layoutRes;
        /** The window's size. */
        public int width;
        public int height;
        /** The size the content last had (FloatPlayerView remembers it when the window moves). */
        public int viewWidth;
        public int viewHeight;
        /**
         * The key under which the window goes into entries.
         */
        public String tag;
        /** The window's gravity on screen; xOffset and yOffset are its position from there. */
        public int gravity;
        public int xOffset;
        public int yOffset;
        /** When true the content can be dragged around the screen. */
        public boolean draggable;
        /** Told when the window shows, moves and is dismissed. */
        public PlayerMarker listener;
        /** Told when the overlay permission the window asked for is denied; may be null. */
        public Listener callback;

        /**
         * Only context is set; other fields keep Java defaults, so a window is 0 by 0 at offset 0,
         * not draggable and without listeners until they are filled in.
         */
        public Builder(Context context) {
            this.context = context;
        }
    }
}
