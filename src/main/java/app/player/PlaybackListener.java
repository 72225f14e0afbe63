package app.player;

/**
 * Player as seen by the playlist manager.
 */
public interface PlaybackListener {

    /**
     * Base type of PlaybackCompletionCallback.
     */
    interface Callback {

    }
}
