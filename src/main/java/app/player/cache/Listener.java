package app.player.cache;

/**
 * Start and stop callbacks; CompositeListener fans these out over SystemUtils.listeners.
 */
public interface Listener {
    void onStart();

    void onStop();
}
