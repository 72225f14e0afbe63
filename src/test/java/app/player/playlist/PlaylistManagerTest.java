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
        player = new ExoVideoPlayer(RuntimeEnvironment.getApplication(), EventDispatcher.class);
        manager = new PlaylistManager(player);
        manager.playlist = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            MediaModel m = new MediaModel();
            m.url = "track:" + i;
            manager.playlist.add(m);
        }
        manager.currentIndex = 3;
        manager.listeners.add(new PlaylistManager.PlaylistListener() {
            @Override public void onPlaylistChanged(PlaylistManager playlistManager) { notified++; }
            @Override public void onPlayerUpdate() { notified++; }
        });
    }

    void assertOn(int index, int state) {
        assertEquals(index, manager.currentIndex);
        assertEquals(state, player.state);
        assertEquals(2, notified);
    }

    @Test
    public void repeatNonePastTheEndStaysAndPauses() {
        manager.advance(4, false);
        assertOn(3, 1);
        assertNull(player.media);
    }

    @Test
    public void repeatAllWrapsAndPlays() {
        manager.repeatMode = 1;
        manager.advance(4, false);
        assertOn(2, 0);
        assertSame(manager.playlist.get(2), player.media);
    }

    @Test
    public void repeatOneReplaysTheCurrentItem() {
        manager.repeatMode = 2;
        manager.advance(1, false);
        assertOn(3, 0);
        assertSame(manager.playlist.get(3), player.media);
    }

    @Test
    public void shuffleWrapsWhateverTheRepeatModeAndBackStopsAtTheFirst() {
        manager.advance(4, true);
        assertOn(2, 0);
        manager.advance(-5, false);
        assertEquals(0, manager.currentIndex);
        manager.currentIndex = -1;
        manager.advance(1, true);
        assertEquals(-1, manager.currentIndex);
    }

    @Test
    public void reorderSortsUpcomingByOriginalOrderFromTheStartIndexOrShufflesThem() {
        ArrayList<String> original = new ArrayList<>(Arrays.asList("A", "B", "C", "D", "E"));
        ArrayList<String> playlist = new ArrayList<>(Arrays.asList("C", "B", "A", "E", "D"));
        PlaylistManager.reorderPlaylist(original, playlist, 0, false, 2);
        assertEquals(Arrays.asList("C", "D", "E", "A", "B"), playlist);

        PlaylistManager.reorderPlaylist(original, playlist, 1, true, 2);
        assertEquals(Arrays.asList("C", "D"), playlist.subList(0, 2));
        ArrayList<String> rest = new ArrayList<>(playlist.subList(2, 5));
        Collections.sort(rest);
        assertEquals(Arrays.asList("A", "B", "E"), rest);
    }
}
