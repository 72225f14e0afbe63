/*
 * Gives the app one shared entry point for playback: each method reaches through the current
 * MusicPlayer to its PlaylistManager, the ExoVideoPlayer it holds or the progress tracker, and
 * then forwards the call or reads a value. The player field starts null, and every method checks
 * it first. Until it is set, each method does nothing or returns a fixed default: null, false, 0,
 * 4 or an empty list. Calls that start playback also start the tracker's polling so listeners get
 * state and progress, and stopping ends polling only after a short delay.
 */
package app.player.controller;

import android.view.ViewGroup;

import app.player.listener.PlaybackListener;
import app.player.monitor.MonitorRunnable;
import app.player.monitor.PlaybackMonitor;
import app.player.EventDispatcher;
import app.player.ExoVideoPlayer;
import app.player.playlist.PlaylistManager;
import app.sleeptimer.SleepTimer;

import com.google.android.exoplayer2.BasePlayer;

import com.callarel.myplayer.player.model.MediaModel;
import com.callarel.myplayer.player.service.MusicPlayer;

import java.util.ArrayList;

public class PlayerController {

    public Class<? extends EventDispatcher> pageClass;
    public MusicPlayer player;

    /**
     * Holds the single shared controller, created when this nested class is first initialized; its
     * player field must be assigned before any call has an effect.
     */
    public static class InstanceHolder {
        public static PlayerController instance = new PlayerController();
    }

    public MediaModel getCurrentMedia() {
        if (player != null) {
            PlaybackListener queue = player.getQueue();
            PlaylistManager playlistManager = queue.playlistManager;
            return playlistManager.getCurrentMedia();
        }
        return null;
    }

    public void play() {
        if(player != null) {
            PlaylistManager playlistManager = player.getQueue().playlistManager;
            // The cast requires the manager's player to be an ExoVideoPlayer; any other type
            // throws ClassCastException here and in the other methods that cast it.
            ExoVideoPlayer videoplayer = (ExoVideoPlayer) playlistManager.player;
            videoplayer.play();
            // Polling starts after play so the tracker reports the new state; pause does not stop
            // it.
            player.getProgressTracker().startPolling();
        }
    }

    public void playPlaylist(ArrayList<MediaModel> playlist, int startAt, boolean shuffle) {
        if (player == null ) { return; }
        // A non-null list is required; an empty one returns before the queue is touched, so the
        // current playlist keeps playing.
        if (playlist.size() == 0) { return; }
        PlaybackListener queue = player.getQueue();
        // Shuffle is passed as mode 1 or 0, the same value setShuffleMode compares against 1.
        queue.setPlaylist(playlist, startAt, shuffle ? 1 : 0);
        player.getProgressTracker().startPolling();
    }

    public void pause() {
        if(player != null) {
            PlaylistManager playlistManager = player.getQueue().playlistManager;
            ExoVideoPlayer videoPlayer = (ExoVideoPlayer)playlistManager.player;
            videoPlayer.pause();
        }
    }

    public void playNext() {
        if(player != null) {
            PlaybackListener queue = player.getQueue();
            PlaylistManager playlistManager = queue.playlistManager;
            playlistManager.advance(1, true);
        }
    }

    public void playPrevious() {
        if(player != null) {
            PlaybackListener queue = player.getQueue();
            PlaylistManager playlistManager = queue.playlistManager;
            // Same step as playNext but with -1, one item back.
            playlistManager.advance(-1, true);
        }
    }

    public void stopPlaybackAndMonitor() {
        if (player != null) {
            PlaylistManager playlistManager = player.getPlaylist();
            ExoVideoPlayer videoPlayer = (ExoVideoPlayer)playlistManager.player;
            // The state is set to 4 before release, the same value getPlayState reports when no
            // player is set.
            videoPlayer.state = 4;
            videoPlayer.release();
            PlaybackMonitor progressTracker = player.getProgressTracker();
            // polling stops half a second later so the last state still reaches the listeners
            progressTracker.handler.removeCallbacksAndMessages(null);
            progressTracker.handler.postDelayed(new MonitorRunnable(progressTracker), 500L);
        }
    }

    public boolean isPlaying() {
        if(player != null) {
            PlaybackListener queue = player.getQueue();
            PlaylistManager playlistManager = queue.playlistManager;
            // Two state values, 2 and 0, count as playing; any other value, including the 4 used
            // when no player exists, does not.
            return playlistManager.getState() == 2
                    || playlistManager.getState() == 0;
        }
        return false;
    }

    public int getPlayState() {
        if(player != null) {
            PlaybackListener queue = player.getQueue();
            PlaylistManager playlistManager = queue.playlistManager;
            return playlistManager.getState();
        }
        return 4;
    }

    public long getDuration() {
        if(player != null) {
            PlaybackListener queue = player.getQueue();
            PlaylistManager playlistManager = queue.playlistManager;
            return playlistManager.getDuration();
        }
        return 0;
    }

    public long getPosition() {
        if(player != null) {
            PlaybackListener queue = player.getQueue();
            PlaylistManager playlistManager = queue.playlistManager;
            return playlistManager.getCurrentPosition();
        }
        return 0;
    }

    public void seekTo(long pos) {
        if(player != null) {
            PlaylistManager playlistManager = player.getPlaylist();
            ExoVideoPlayer videoplayer = (ExoVideoPlayer) playlistManager.player;
            BasePlayer exoPlayer = videoplayer.player;
            if(exoPlayer !=null) {
                exoPlayer.seekTo((int) pos);
            }
        }
    }

    public int getRepeatMode() {
        if(player != null) {
            PlaylistManager playlistManager = player.getPlaylist();
            return playlistManager.repeatMode;
        }
        return 0;
    }

    public int getShuffleMode() {
        if (player != null) {
            PlaylistManager playlistManager = player.getPlaylist();
            return playlistManager.shuffleMode;
        }
        return 0;
    }

    public ArrayList<MediaModel> getPlaylist() {
        if(player != null) {
            PlaylistManager playlistManager = player.getPlaylist();
            // Returns the manager's upcoming media rather than the whole playlist; without a
            // player a new empty list is returned, so callers can add to it.
            return playlistManager.getUpcomingMedia();
        }
        return new ArrayList<>();
    }

    public void setRepeatMode(int repeatMode) {
        if(player != null) {
            PlaylistManager playlistManager = player.getPlaylist();
            // No listener is notified here; a polling monitor watching this manager reports the
            // repeat change on a later tick.
            playlistManager.repeatMode = repeatMode;
        }
    }

    public void setShuffleMode(int shuffleMode) {
        if(player != null) {
            PlaylistManager playlistManager = player.getQueue().playlistManager;
            int oldShuffleMode = playlistManager.shuffleMode;
            playlistManager.shuffleMode = shuffleMode;
            // Reordering runs only on a real change, so setting the current mode again keeps the
            // present order.
            if (oldShuffleMode != playlistManager.shuffleMode) {
                // rebuild the play order for the new mode
                PlaylistManager.reorderPlaylist(playlistManager.originalPlaylist, playlistManager.playlist,
                        playlistManager.currentIndex, 1 == shuffleMode, playlistManager.lastIndex);
                // Listeners are told only after the reorder, so they read the new order.
                playlistManager.notifyPlaylistChanged();
            }
        }
    }

    public void moveQueueItemToNext(int delta) {
        if(player != null) {
            PlaylistManager playlistManager = player.getPlaylist();
            // moves the item at currentIndex + delta right behind the current one
            int index = playlistManager.currentIndex + delta;
            // Example: currentIndex 2 and delta 3 take the item at 5 and insert it at 3, then
            // advance(1, true) is called as in playNext; an index at or past the size does
            // nothing.
            if (index < playlistManager.playlist.size()) {
                MediaModel model = playlistManager.playlist.get(index);
                playlistManager.playlist.remove(index);
                playlistManager.playlist.add(playlistManager.currentIndex + 1, model);
                playlistManager.advance(1, true);
            }
        }
    }

    public void attachVideoView(ViewGroup container) {
        if(player != null) {
            PlaylistManager playlistManager = player.getQueue().playlistManager;
            ExoVideoPlayer videoplayer = (ExoVideoPlayer) playlistManager.player;
            // attachView takes no argument, so the container is handed over through the field
            // first.
            videoplayer.container = container;
            videoplayer.attachView();
        }
    }

    public SleepTimer getSleepTimer() {
        if(player != null) {
            return player.getNotifier();
        }
        return null;
    }

}
