package app.player.playlist;

import androidx.annotation.NonNull;

import app.player.ExoVideoPlayer;
import app.player.PlaybackListener;

import com.callarel.myplayer.player.model.MediaModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Random;

/**
 * Keeps the playlist and advances playback through it.
 */
public class PlaylistManager {

    public ArrayList<PlaylistListener> listeners = new ArrayList<>();
    public ArrayList<MediaModel> playlist;
    @NonNull
    public PlaybackListener player;

    public ArrayList<MediaModel> originalPlaylist;
    public int currentIndex;
    public int lastIndex;
    public int pendingIndex;
    public int repeatMode;
    /**
     * 1 while the upcoming items are shuffled, 0 otherwise.
     */
    public int shuffleMode;

    /**
     * The player must be an ExoVideoPlayer. Its listener is replaced, and each completed item
     * advances by one without shuffle, so repeatMode applies.
     */
    public PlaylistManager(@NonNull PlaybackListener _player) {
        player = _player;
        ((ExoVideoPlayer) player).listener = new PlaylistManager.PlaybackCompletionCallback() {

            @Override
            public void onPlaybackCompleted() {
                advance(1, false);
            }
        };
    }


    /**
     * Advance to the next item in the playlist.
     */
    public final void advance(int num, boolean shuffle) {
        // A currentIndex of -1 means no current item, and nothing happens. The non-shuffle paths
        // need a non-null, non-empty playlist. Example with 5 items, index 3, num 4: repeat none
        // stays on 3 and pauses; repeat all goes to 2; repeat current replays 3.
        boolean advanced = false;
        int previousIndex = currentIndex;
        // Advance only if we're currently on an item.
        if (previousIndex == -1) {
            return;
        }
        // A negative step stops at the first item: index 1 with num -3 gives 0.
        currentIndex = Math.max(0, currentIndex + num);

        // Shuffle wraps like repeat all, whatever repeatMode is.
        if (shuffle) {
            // Wrap the index around the playlist; without a playlist, or an empty one, there is no
            // current item.
            currentIndex = playlist != null && !playlist.isEmpty() ? currentIndex % playlist.size() : -1;
            advanced = true;
        } else {
            // Any other repeatMode keeps the moved index unwrapped and pauses.
            if (repeatMode == 0) {
                // Repeat none: stay on the last item once the end is passed.
                if (currentIndex < playlist.size()) {
                    currentIndex = currentIndex % playlist.size();
                    advanced = true;
                } else {
                    // The previous index is restored, and advanced stays false, so the player
                    // pauses.
                    currentIndex = previousIndex;
                    currentIndex = currentIndex % playlist.size();
                }
            } else if (2 == repeatMode) {
                // Repeat current
                currentIndex = previousIndex;
                advanced = true;
            } else if (1 == repeatMode) {
                // Repeat all
                currentIndex = currentIndex % playlist.size();
                advanced = true;
            }
        }

        // Release comes before play, so repeat current restarts the same item.
        if (advanced) {
            ((ExoVideoPlayer) player).media = this.getCurrentMedia();
            ((ExoVideoPlayer) player).release();
            ((ExoVideoPlayer) player).play();
        } else {
            ((ExoVideoPlayer) player).pause();
        }
        // Listeners are notified even when playback only paused.
        notifyPlaylistChanged();
        notifyPlayerChanged();
    }

    public final void notifyPlayerChanged() {
        for (PlaylistListener listener : listeners) {
            listener.onPlayerUpdate();

        }
    }


    /**
     * Get the current playing song.
     *
     * @return The current playing song, or null.
     */
    public MediaModel getCurrentMedia() {
        // Null for no playlist, an empty one, or an index out of range.
        if (playlist == null || playlist.size() == 0 || currentIndex == -1 || currentIndex < 0 || currentIndex >= playlist.size()) {
            return null;
        }
        return playlist.get(currentIndex);
    }

    /**
     * 0 until the player reports ready, which sets playWhenReady, and 0 with no inner player.
     */
    public long getCurrentPosition() {
        return (((ExoVideoPlayer) player).playWhenReady ? (((ExoVideoPlayer) player).player == null ? 0L : ((ExoVideoPlayer) player).player.getCurrentPosition()) : 0L);
    }


    /**
     * Player state; when the player reports 0 it is 0 while playing and 2 otherwise.
     */
    public int getState() {
        // Non-zero states are returned as they are, such as 3 after an error.
        int state = ((ExoVideoPlayer) player).state;
        if (state == 0) {
            state = ((ExoVideoPlayer) player).player != null && ((ExoVideoPlayer) player).player.isPlaying() ? 0 : 2;
        }
        return state;
    }

    public long getDuration() {
        return (((ExoVideoPlayer) player).playWhenReady ? (((ExoVideoPlayer) player).player == null ? 0L : ((ExoVideoPlayer) player).player.getDuration()) : 0L);
    }


    /**
     * Get the upcoming media items.
     *
     * @return An ArrayList containing the items after the current one.
     */
    public ArrayList<MediaModel> getUpcomingMedia() {
        // Empty without a playlist or current item; otherwise the items after currentIndex, with
        // no wrap to the top.
        if (playlist == null || playlist.size() == 0) {
            return new ArrayList<>();
        } else if (currentIndex == -1) {
            return new ArrayList<>();
        }

        // Collect every item after the current one.
        ArrayList<MediaModel> upcoming = new ArrayList<>();
        ArrayList<MediaModel> local = playlist;

        for (int i = currentIndex + 1; i < local.size(); i++) {
            MediaModel song = local.get(i);
            upcoming.add(song);

        }

        return upcoming;
    }


    /**
     * Notify the listeners that the playlist changed.
     */
    public final void notifyPlaylistChanged() {
        // Listeners are called in order; adding or removing one inside a callback throws
        // ConcurrentModificationException.
        for (PlaylistListener playlistListener : listeners) {
            playlistListener.onPlaylistChanged(this);
        }


    }


    /**
     * Callback for the playback completion callback.
     */
    public interface PlaybackCompletionCallback extends PlaybackListener.Callback {

        void onPlaybackCompleted();
    }


    /*
     * Playlist listener
     */
    public interface PlaylistListener {
        void onPlaylistChanged(@NonNull PlaylistManager playlistManager);

        void onPlayerUpdate();
    }


    /**
     * Re-order the upcoming part of the playlist.
     *
     * @param originalPlaylist The playlist in its original order.
     * @param playlist         The playlist to re-order in place.
     * @param currentPos       The position of the current item in the playlist.
     * @param shufflePlay      Whether the upcoming items are shuffled instead of sorted by the original order.
     * @param currentIndex     Original positions below this index are ordered after all others.
     */
    public static void reorderPlaylist(ArrayList originalPlaylist, ArrayList playlist, int currentPos, boolean shufflePlay, int currentIndex) {
        // Retrieve a list of upcoming songs.
        ArrayList<Object> upcoming = new ArrayList<>();
        {
            // Only items after currentPos move. Example: original A,B,C,D,E with currentIndex 2
            // gives A→5, B→6, C→2, D→3, E→4, so the sort yields C,D,E,A,B.
            ArrayList<Object> songs = playlist;

            // Create a new list starting from the item after the selected one, up to the end.
            for (int x = currentPos + 1; x < songs.size(); x++) {
                upcoming.add(songs.get(x));
            }
        }

        // The capacity is only a hint, but currentPos beyond the playlist size makes it negative
        // and throws.
        HashMap<Object, Integer> orders = new HashMap<Object, Integer>(playlist.size() - currentPos);
        ArrayList<Object> defList = originalPlaylist;
        int c = defList.size();

        // Record the positions of the items in the original list.
        for (int i = 0; i < c; i++) {
            Object origSong = defList.get(i);

            // Items before currentIndex are ordered after all others.
            int p = (i < currentIndex) ? i + c : i;

            // Keyed by equals/hashCode, so an item listed twice keeps its last position.
            orders.put(origSong, p);
        }

        // Randomise the order of the upcoming list.
        if (shufflePlay) {
            Random r = new Random();
            ArrayList<Object> randomUpcoming = new ArrayList<Object>();
            int count = upcoming.size();

            // We keep removing a random item from the list until there's none left.
            for (int i = 0; i < count; ++i) {
                // Removing a uniformly chosen remaining item each step gives a uniform random
                // order.
                int index = r.nextInt(upcoming.size());
                Object randomElement = upcoming.get(index);
                randomUpcoming.add(randomElement);

                upcoming.remove(index);
            }

            upcoming = randomUpcoming;
        } else {
            // Sort the upcoming list by the recorded order.
            Collections.sort(upcoming, new Comparator<Object>() {

               @Override
               public int compare(Object lhs, Object rhs) {

                    // An item missing from originalPlaylist unboxes null and throws; it is then
                    // treated as equal to any other.
                    try {
                        int lhsPos = orders.get(lhs);
                        int rhsPos = orders.get(rhs);

                        return lhsPos > rhsPos ? 1 : lhsPos < rhsPos ? -1 : 0;
                    } catch (Exception ignored) {
                        return 0;
                    }
                }
            });
        }

        // Refresh the upcoming songs in the main songs playlist.
        int i = currentPos + 1;
        int size = playlist.size();

        while (i < size) {
            // upcoming holds exactly size - currentPos - 1 items, so x runs from 0 to its last
            // index.
            int x = (i - currentPos) - 1;
            Object upSong = upcoming.get(x);

            playlist.set(i, upSong);
            i++;
        }

        // Clear the orders.
        orders.clear();

    }


}
