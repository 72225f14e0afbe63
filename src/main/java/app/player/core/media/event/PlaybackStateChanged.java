/*
 * Bundles the play state with both modes in one event, so subscribers see all three from the same
 * report.
 */
package app.player.core.media.event;

/**
 * Posted on EventBus when the play state, the repeat mode or the shuffle mode changes.
 */
public class PlaybackStateChanged {
    public final int playState;
    public final int repeatMode;
    public final int shuffleMode;

    public PlaybackStateChanged(int playState, int repeatMode, int shuffleMode) {
        this.playState = playState;
        this.repeatMode = repeatMode;
        this.shuffleMode = shuffleMode;
    }
}
