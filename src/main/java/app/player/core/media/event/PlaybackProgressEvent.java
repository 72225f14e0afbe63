/*
 * Carries one progress reading, so subscribers always get a position and duration that belong
 * together.
 */
package app.player.core.media.event;

/**
 * Posted on EventBus when the position or the duration (milliseconds) of the current media changes.
 */
public class PlaybackProgressEvent {
    public final long position;
    public final long duration;

    public PlaybackProgressEvent(long position, long duration) {
        this.position = position;
        this.duration = duration;
    }
}
