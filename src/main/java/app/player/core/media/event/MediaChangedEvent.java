/*
 * Carries the new current media; PlaybackListener posts it when the monitor reports a change.
 */
package app.player.core.media.event;

import com.callarel.myplayer.player.model.MediaModel;

/**
 * Posted on EventBus when another media becomes current.
 */
public class MediaChangedEvent {
    public final MediaModel media;

    public MediaChangedEvent(MediaModel media) {
        this.media = media;
    }
}
