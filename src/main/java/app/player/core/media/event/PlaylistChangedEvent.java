/*
 * Keeps the list it is given by reference, so later changes to that list show through the event.
 */
package app.player.core.media.event;

import com.callarel.myplayer.player.model.MediaModel;

import java.util.ArrayList;

/**
 * Posted on EventBus with the upcoming media when the queue changes.
 */
public class PlaylistChangedEvent {
    public final ArrayList<MediaModel> playlist;

    public PlaylistChangedEvent(ArrayList<MediaModel> playlist) {
        this.playlist = playlist;
    }
}
