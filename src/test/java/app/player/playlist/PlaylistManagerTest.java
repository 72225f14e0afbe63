/*
 * Exercises PlaylistManager's move logic on a five-item playlist starting on the fourth item, with
 * a listener that counts every callback. assertAdvance sets the repeat mode, calls advance and
 * checks the landing index, the player's state and media, and the callback count. Worked cases:
 * repeat none from 3 by 4 stays on 3 and pauses; repeat all or shuffle wraps 3+4=7 to 7 mod 5 = 2;
 * repeat one stays on 3 and replays; going back by 5 clamps -2 to 0. The static reorderPlaylist is
 * tested on plain strings.
 */
package app.player.playlist;

import static org.junit.Assert.*;

import app.player.EventDispatcher;
import app.player.ExoVideoPlayer;

import com.callarel.myplayer.player.model.MediaModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PlaylistManagerTest {
    ExoVideoPlayer player;
    PlaylistManager manager;
    int notified;

    @Before
    public void fiveItemsOnTheFourth() {
        // A real ExoVideoPlayer under Robolectric lets the test read its state and media fields
        // after each advance.
        player = new ExoVideoPlayer(RuntimeEnvironment.getApplication(), EventDispatcher.class);
        manager = new PlaylistManager(player);
        manager.playlist = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            MediaModel m = new MediaModel();
            m.url = "track:" + i;
            manager.playlist.add(m);
        }
        // Index 3 leaves one item ahead and three behind, so forward and backward moves of 4 or 5
        // reach past both ends.
        manager.currentIndex = 3;
        // Both callbacks bump the same counter, so the count covers playlist and player updates
        // together.
        manager.listeners.add(new PlaylistManager.PlaylistListener() {
            @Override public void onPlaylistChanged(PlaylistManager playlistManager) { notified++; }
            @Override public void onPlayerUpdate() { notified++; }
        });
    }

    /** From the fourth of five items: where advance lands, and whether it plays (0) or pauses (1). */
    void assertAdvance(int repeatMode, int num, boolean shuffle, int index, int state) {
        manager.repeatMode = repeatMode;
        manager.advance(num, shuffle);
        assertEquals(index, manager.currentIndex);
        assertEquals(state, player.state);
        // When paused the player must hold no media at all, not the old item.
        assertSame(state == 0 ? manager.playlist.get(index) : null, player.media);
        // Every advance, whichever branch it takes, fires the listener exactly twice in total.
        assertEquals(2, notified);
    }

    @Test
    public void repeatNonePastTheEndStaysAndPauses() { assertAdvance(0, 4, false, 3, 1); }

    @Test
    public void repeatAllWrapsAndPlays() { assertAdvance(1, 4, false, 2, 0); }

    @Test
    public void repeatOneReplaysTheCurrentItem() { assertAdvance(2, 1, false, 3, 0); }

    @Test
    public void shuffleWrapsWhateverTheRepeatMode() { assertAdvance(0, 4, true, 2, 0); }

    @Test
    public void backStopsAtTheFirstAndNoCurrentItemStaysPut() {
        // 3 - 5 = -2 clamps to the first item, which plays, even with repeat none.
        assertAdvance(0, -5, false, 0, 0);
        // -1 means nothing is current; advance must leave it unchanged even when shuffling.
        manager.currentIndex = -1;
        manager.advance(1, true);
        assertEquals(-1, manager.currentIndex);
    }

    @Test
    public void reorderSortsUpcomingByOriginalOrderFromTheStartIndexOrShufflesThem() {
        ArrayList<String> original = new ArrayList<>(Arrays.asList("A", "B", "C", "D", "E"));
        ArrayList<String> playlist = new ArrayList<>(Arrays.asList("C", "B", "A", "E", "D"));
        // Items after position 0 are put in original order starting at original index 2 and
        // wrapping: C stays, then D, E, A, B.
        PlaylistManager.reorderPlaylist(original, playlist, 0, false, 2);
        assertEquals(Arrays.asList("C", "D", "E", "A", "B"), playlist);

        // Shuffling keeps positions 0 and 1 (C and D) in place and only permutes the three after
        // them, so the test checks the rest as a set.
        PlaylistManager.reorderPlaylist(original, playlist, 1, true, 2);
        assertEquals(Arrays.asList("C", "D"), playlist.subList(0, 2));
        ArrayList<String> rest = new ArrayList<>(playlist.subList(2, 5));
        Collections.sort(rest);
        assertEquals(Arrays.asList("A", "B", "E"), rest);
    }
}
