/*
 * Links the PlaylistManager to the monitor. The constructor builds one MusicPlayerListener as
 * callback before registering this object, and setPlaylist loads a list, sets the indexes, starts
 * the player and then notifies. listener is optional: until it is set, progress and upcoming-media
 * reports are dropped. Notification updates go through the controller's singleton service and are
 * skipped while it has no player or media controls.
 */
package app.player.listener;

import app.player.ExoVideoPlayer;
import app.player.controller.PlayerController;
import app.player.core.media.event.MediaChangedEvent;
import app.player.core.media.event.PlaybackStateChanged;
import app.player.monitor.PlaybackMonitor;
import app.player.playlist.PlaylistManager;

import com.callarel.myplayer.player.model.MediaModel;
import com.callarel.myplayer.player.service.MusicPlayer;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;

/**
 * The play queue: puts a playlist into the PlaylistManager and starts it. It registers with the
 * PlaybackMonitor, whose reports reach callback: state and media changes are posted on EventBus
 * and refresh the service's notification, progress and upcoming media go to listener.
 */
public class PlaybackListener {
    public final PlaylistManager playlistManager;
    public MusicPlayer.MusicPlayerListener callback;
    public PlayerListener listener;

    public PlaybackListener(PlaylistManager playlistManager, PlaybackMonitor monitor) {
        this.playlistManager = playlistManager;
        this.callback = new MusicPlayer.MusicPlayerListener() {
            @Override
            public void onStateChanged(int playState, int repeatMode, int shuffleMode) {
                EventBus.getDefault().post(new PlaybackStateChanged(playState, repeatMode, shuffleMode));
                // The state report carries no media, so the manager's current one is used for the
                // notification.
                updateNotification(PlaybackListener.this.playlistManager.getCurrentMedia(), playState);
            }

            @Override
            public void onMediaChanged(MediaModel media) {
                EventBus.getDefault().post(new MediaChangedEvent(media));
                // Likewise, the media report carries no state, so the manager's is used.
                updateNotification(media, PlaybackListener.this.playlistManager.getState());
            }

            @Override
            public void onProgressChanged(long position, long duration) {
                if (listener != null) {
                    listener.onInfoUpdated(position, duration);
                }
            }

            @Override
            public void onPlaylistChanged(ArrayList<MediaModel> playlist) {
                if (listener != null) {
                    listener.onVideosChanged(playlist);
                }
            }
        };
        // Registration comes after callback is set, so the object the monitor receives already has
        // its callback.
        monitor.addListener(this);
    }

    /**
     * The notification of the service the controller is bound to; a state of 4 takes it down.
     */
    static void updateNotification(MediaModel media, int state) {
        // player is null when no service is attached, in which case nothing is updated.
        MusicPlayer service = PlayerController.InstanceHolder.instance.player;
        if (service != null && service.mediaControls != null) {
            service.mediaControls.updateNotification(media, state);
        }
    }

    /**
     * Both lists get copies of the given one. With shuffleMode 1 the items after startAt are
     * shuffled; the item at startAt becomes current and starts.
     */
    public void setPlaylist(ArrayList<MediaModel> list, int startAt, int shuffleMode) {
        // Copies keep later changes to the caller's list out of the queue, and keep the two orders
        // independent.
        playlistManager.originalPlaylist = new ArrayList<>(list);
        playlistManager.playlist = new ArrayList<>(list);
        playlistManager.shuffleMode = shuffleMode;
        // where the playlist started in its original order; the non-shuffled order continues
        // from it
        playlistManager.lastIndex = startAt;
        if (shuffleMode == 1) {
            PlaylistManager.reorderPlaylist(playlistManager.originalPlaylist, playlistManager.playlist,
                    startAt, true, startAt);
        }
        playlistManager.currentIndex = startAt;
        // The manager's player must be an ExoVideoPlayer here, otherwise this cast throws
        // ClassCastException.
        ExoVideoPlayer player = (ExoVideoPlayer) playlistManager.player;
        player.setMedia(playlistManager.getCurrentMedia());
        player.play();
        // Notifications come after play, so their receivers already see the new current media.
        playlistManager.notifyPlaylistChanged();
        playlistManager.notifyPlayerChanged();
    }

    /**
     * Receives the upcoming media and the progress of the current one.
     */
    public interface PlayerListener {
        void onVideosChanged(ArrayList<MediaModel> videos);

        void onInfoUpdated(long position, long duration);
    }
}
