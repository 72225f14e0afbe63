package app.player.cache;

/**
 * Empty marker. AnimatorEndListener casts values of this type to FloatWindow.Listener.
 */
public interface PlayerMarker {
}
