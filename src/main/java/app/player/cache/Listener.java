package app.player.cache;

/**
 * Told the answer to the overlay permission request (FloatActivity); CompositeListener fans these
 * out over SystemUtils.listeners.
 */
public interface Listener {
    void onGranted();

    void onDenied();
}
