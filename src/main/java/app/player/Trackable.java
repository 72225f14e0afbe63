package app.player;

/**
 * Marker for selectable tracks.
 */
public interface Trackable {
}
