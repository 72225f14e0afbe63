/*
 * Watches a PlaylistManager and pushes its changes to registered listeners. startPolling schedules
 * a check every 100 ms on a one-thread executor. Each check is handed to the main looper and
 * compares shuffle mode, repeat mode, state, current media, position and duration with the last
 * values seen. It then calls onStateChanged, onMediaChanged or onProgressChanged only for a group
 * that changed. Separately, a listener registered with the manager in the constructor forwards
 * player updates as the upcoming-media list, and any notification drops listeners whose callback
 * is null.
 */
package app.player.monitor;

import android.os.Handler;
import android.os.Looper;

import app.player.listener.PlaybackListener;
import app.player.playlist.PlaylistManager;

import com.callarel.myplayer.player.model.MediaModel;
import com.callarel.myplayer.player.service.MusicPlayer.MusicPlayerListener;

import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class PlaybackMonitor {
    /**
     * Callbacks are cast to MusicPlayerListener when notified, so each listener's callback must be
     * of that type.
     */
    public ArrayList<PlaybackListener> listeners = new ArrayList<>();
    public PlaylistManager player;
    /**
     * The last-seen values start at -1, and media at null, so the first check reports state, media
     * and progress unless a value equals its start; they are not reset by stopPolling, so a
     * restart reports only changes since the last check.
     */
    public int lastShuffleMode = -1;
    public int lastRepeatMode = -1;
    public int lastPlayState = -1;
    public long lastPosition = -1;
    public long lastDuration = -1;
    public MediaModel lastMedia = null;
    /**
     * Built with no looper argument, so it runs on the looper of the thread that constructs the
     * monitor; the controller posts its delayed stop here.
     */
    public final Handler handler = new Handler();
    public ScheduledExecutorService executor;

    public PlaybackMonitor(PlaylistManager player) {
        this.player = player;
        // Field initializers run before this body, so playlistListener is already set when it is
        // registered.
        this.player.listeners.add(this.playlistListener);
    }

    public void addListener(PlaybackListener listener) {
        // Null listeners and ones already present by equals are ignored.
        if (listener != null && !this.listeners.contains(listener)) {
            this.listeners.add(listener);
        }
    }

    public void startPolling() {

        // A running executor is shut down first, so restarting replaces the schedule instead of
        // adding a second one.
        if (this.executor != null) {
            try {
                this.executor.shutdown();
                executor = null;
            } catch (Exception e) { }
        }
        executor = Executors.newScheduledThreadPool(1);
        Runnable monitor = new Runnable() {
            @Override
            public void run() {

                // The comparison runs on the main thread, so listeners are called there and not on
                // the executor thread.
                Handler mainThread = new Handler(Looper.getMainLooper());
                mainThread.post(new Runnable() {
                    @Override
                    public void run() {
                        boolean needsListenerProgressUpdate = false;
                        int shuffleMode = player.shuffleMode;
                        int repeatMode = player.repeatMode;
                        int playState = player.getState();
                        if (shuffleMode != lastShuffleMode) {
                            lastShuffleMode = shuffleMode;
                            needsListenerProgressUpdate = true;
                        }
                        if (repeatMode != lastRepeatMode) {
                            lastRepeatMode = repeatMode;
                            needsListenerProgressUpdate = true;
                        }
                        if (playState != lastPlayState) {
                            lastPlayState = playState;
                            needsListenerProgressUpdate = true;
                        }
                        if (needsListenerProgressUpdate) {
                            // Iterating over a copy lets entries with a null callback be removed
                            // during the loop without a ConcurrentModificationException.
                            for (PlaybackListener listener : new ArrayList<>(listeners)) {

                                // onStateChanged receives all three current values even when only
                                // one of them changed.
                                if (listener != null && listener.callback != null) {
                                    ((MusicPlayerListener) listener.callback).onStateChanged(player.getState(), player.repeatMode, player.shuffleMode);

                                } else {
                                    listeners.remove(listener);
                                }
                            }

                        }
                        MediaModel currentMedia = player.getCurrentMedia();
                        // Media is compared by reference, so a different object for the same item
                        // counts as a change; a null media is never reported and leaves lastMedia
                        // as it was.
                        if (currentMedia != null && currentMedia != lastMedia) {
                            lastMedia = currentMedia;
                            for (PlaybackListener listener : new ArrayList<>(listeners)) {
                                if (listener != null && listener.callback != null) {
                                    ((MusicPlayerListener) listener.callback).onMediaChanged(player.getCurrentMedia());

                                } else {
                                    listeners.remove(listener);
                                }
                            }
                        }
                        boolean needsUpdate = false;
                        long currentPosition = player.getCurrentPosition();
                        long currentDuration = player.getDuration();
                        // Position and duration form one group: a change in either sends both
                        // through onProgressChanged.
                        if (currentPosition != lastPosition) {
                            lastPosition = currentPosition;
                            needsUpdate = true;
                        }
                        if (currentDuration != lastDuration) {
                            lastDuration = currentDuration;
                            needsUpdate = true;
                        }
                        if (needsUpdate) {
                            for (PlaybackListener listener : new ArrayList<>(listeners)) {
                                if (listener != null && listener.callback != null) {
                                    ((MusicPlayerListener) listener.callback).onProgressChanged(player.getCurrentPosition(), player.getDuration());

                                } else {
                                    listeners.remove(listener);
                                }
                            }
                        }


                    }
                });
            }
        };
        // A zero initial delay runs the first check at once, and later checks follow every 100 ms.
        executor.scheduleAtFixedRate(monitor, 0, 100, TimeUnit.MILLISECONDS);
    }

    public final void stopPolling() {
        // shutdown stops further runs, but a check already posted to the main looper still
        // executes; with a null executor the call has no effect.
        if (this.executor != null) {
            try {
                this.executor.shutdown();
                this.executor = null;
            } catch (Exception e) { }
        }
    }



    /**
     * Registered with the playlist manager. A playlist change does nothing here; a player update
     * sends the upcoming media to the listeners.
     */
    public PlaylistManager.PlaylistListener playlistListener = new PlaylistManager.PlaylistListener() {
        @Override
        public void onPlaylistChanged(PlaylistManager playlistManager) {

        }

        @Override
        public void onPlayerUpdate() {
            notifyPlaylist();
        }
    };

    public final void notifyPlaylist() {
        // The upcoming-media list is fetched again for each listener, and removal works as in the
        // polling loop.
        for (PlaybackListener listener : new ArrayList<>(this.listeners)) {
            if (listener != null && listener.callback != null) {
                ArrayList<MediaModel> media = this.player.getUpcomingMedia();
                ((MusicPlayerListener) listener.callback).onPlaylistChanged(media);
            } else {
                this.listeners.remove(listener);
            }
        }
    }

}
