/*
 * Runs the MusicPlayer service under Robolectric as the app binds it, and drives it through the
 * PlayerController singleton. bindService does the setup. It serves a tone from a local
 * BackendServer and sets LocalTracks as the controller's pageClass, so track URLs go through its
 * dispatch. It then creates the service, registers its binder for bindService, and creates a
 * BaseMusicActivity whose binding sets controller.player. The test instance subscribes to
 * EventBus, so events collects every state, media, progress and playlist event, and last finds the
 * newest event of a type. destroy undoes all of this, because the controller outlives each test.
 */
package app.player;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;

import app.player.controller.PlayerController;
import app.player.core.media.event.MediaChangedEvent;
import app.player.core.media.event.PlaybackProgressEvent;
import app.player.core.media.event.PlaybackStateChanged;
import app.player.core.media.event.PlaylistChangedEvent;
import app.player.notification.MediaNotificationManager;

import com.callarel.myplayer.player.act.BaseMusicActivity;
import com.callarel.myplayer.player.model.MediaModel;
import com.callarel.myplayer.player.service.MusicPlayer;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.squareup.picasso.PicassoProvider;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ServiceController;
import server.BackendServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/** The playback service started and bound as the app does, driven through the controller. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PlayerServiceTest {

    /** The fallback dispatcher: resolves every track to the tone the backend stand-in serves. */
    public static class LocalTracks extends EventDispatcher {
        /**
         * asked records every dispatched URL in order, repeats included. bindService clears it and
         * turns prepare off, so each test starts with dispatch only recording.
         */
        static final List<String> asked = new ArrayList<>();
        static boolean prepare;
        static String toneUrl;

        @Override
        public void dispatch(String url, Handler handler) {
            asked.add(url);
            ExoVideoPlayer player = ((ExoVideoPlayer.Callback) handler).videoPlayer;
            // With prepare off, the player gets no media, so tests that only check queue order
            // never load audio. With it on, every track plays the same served tone.
            if (prepare) {
                ExoVideoPlayer.prepare(player, ExoVideoPlayer.buildMediaSource(Uri.parse(toneUrl),
                        new DefaultDataSourceFactory(player.appContext)));
            }
        }
    }

    /**
     * A shared singleton: its player and pageClass fields are set in bindService and player is
     * cleared again in destroy.
     */
    final PlayerController controller = PlayerController.InstanceHolder.instance;
    final List<Object> events = new ArrayList<>();
    Application app;
    ServiceController<MusicPlayer> service;
    final BackendServer backend = BackendServer.withDefaultRoot();

    @Subscribe public void on(PlaybackStateChanged e) { events.add(e); }
    @Subscribe public void on(MediaChangedEvent e) { events.add(e); }
    @Subscribe public void on(PlaybackProgressEvent e) { events.add(e); }
    @Subscribe public void on(PlaylistChangedEvent e) { events.add(e); }

    @Before
    public void bindService() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(PicassoProvider.class);
        // Port 0 picks a free port. The tone's 2 s length later shows up as a duration of 2000.
        LocalTracks.toneUrl = "http://127.0.0.1:" + backend.start(0) + "/audio/tone.wav"; // 2 s
        LocalTracks.asked.clear();
        LocalTracks.prepare = false;
        controller.player = null;
        controller.pageClass = LocalTracks.class;
        service = Robolectric.buildService(MusicPlayer.class).create();
        // Robolectric has no real binding, so this hands the service's own binder to any
        // bindService call for MusicPlayer.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MusicPlayer.class), service.get().onBind(null));
        // Creating the activity starts the binding, and idle runs the connection callback; after
        // that, controller.player must be this service.
        Robolectric.buildActivity(BaseMusicActivity.class).create();
        idle();
        assertSame(service.get(), controller.player);
        // Registered only after setup, so events holds only what each test itself triggers.
        EventBus.getDefault().register(this);
    }

    @After
    public void destroy() {
        EventBus.getDefault().unregister(this);
        service.get().getProgressTracker().stopPolling();
        service.destroy();
        // Cleared so the singleton does not carry this test's destroyed service into the next
        // test.
        controller.player = null;
        backend.stop();
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    static ArrayList<MediaModel> tracks(String... names) {
        ArrayList<MediaModel> list = new ArrayList<>();
        for (String name : names) {
            MediaModel m = new MediaModel();
            m.title = name;
            m.subtitle = "by " + name;
            m.url = "track:" + name;
            m.artworkUrl = "";
            list.add(m);
        }
        return list;
    }

    static List<String> titles(List<MediaModel> list) {
        return list.stream().map(m -> m.title).collect(Collectors.toList());
    }

    <T> T last(Class<T> type) {
        // Scans from the end so the newest matching event wins; returns null if no event of that
        // type has arrived.
        for (int i = events.size() - 1; i >= 0; i--) if (type.isInstance(events.get(i))) return type.cast(events.get(i));
        return null;
    }

    /** Runs the clock in small steps, giving ExoPlayer's loader time, until done. */
    void runUntil(BooleanSupplier done) throws InterruptedException {
        // Real sleeps between 10 ms looper steps let ExoPlayer's loading thread make progress
        // while the main looper advances.
        long deadline = System.currentTimeMillis() + 60_000; // a busy machine's loader is slow
        while (System.currentTimeMillis() < deadline && !done.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(5);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void playsFromStartIndexPausesResumesAndSteps() throws Exception {
        // Start index 1 makes B current, and getPlaylist lists only the tracks after the current
        // one.
        controller.playPlaylist(tracks("A", "B", "C", "D"), 1, false);
        assertEquals("B", controller.getCurrentMedia().title);
        assertEquals(Arrays.asList("C", "D"), titles(controller.getPlaylist()));
        assertEquals(Arrays.asList("track:B"), LocalTracks.asked);
        assertEquals(Arrays.asList("C", "D"), titles(last(PlaylistChangedEvent.class).playlist));
        runUntil(() -> last(MediaChangedEvent.class) != null && last(PlaybackStateChanged.class) != null); // the first poll
        assertEquals("B", last(MediaChangedEvent.class).media.title);
        assertEquals(2, last(PlaybackStateChanged.class).playState); // asked for, not yet playing

        controller.pause();
        runUntil(() -> last(PlaybackStateChanged.class).playState == 1);
        controller.play();
        assertEquals(2, controller.getPlayState());

        controller.playNext();
        assertEquals("C", controller.getCurrentMedia().title);
        controller.playPrevious();
        controller.playPrevious();
        assertEquals("A", controller.getCurrentMedia().title);
        // Every step dispatches the track again: B at the start, B again on resume, C on next,
        // then B and A on the two previous steps.
        assertEquals(Arrays.asList("track:B", "track:B", "track:C", "track:B", "track:A"), LocalTracks.asked);
        runUntil(() -> "A".equals(last(MediaChangedEvent.class).media.title));
    }

    @Test
    public void shufflesUpcomingAndMovesAnItemToPlayNext() {
        // With shuffle on from the start, A stays current and only the four upcoming tracks are
        // shuffled, so they are compared after sorting.
        controller.playPlaylist(tracks("A", "B", "C", "D", "E"), 0, true);
        assertEquals("A", controller.getCurrentMedia().title);
        assertEquals(1, controller.getShuffleMode());
        List<String> upcoming = titles(controller.getPlaylist());
        assertEquals(Arrays.asList("B", "C", "D", "E"), upcoming.stream().sorted().collect(Collectors.toList()));
        // Turning shuffle off brings the upcoming tracks back to their original order.
        controller.setShuffleMode(0);
        assertEquals(Arrays.asList("B", "C", "D", "E"), titles(controller.getPlaylist()));
        // Index 3 counts from A, so it picks D, which becomes current while B, C and E stay
        // upcoming.
        controller.moveQueueItemToNext(3);
        assertEquals("D", controller.getCurrentMedia().title);
        assertEquals(Arrays.asList("B", "C", "E"), titles(controller.getPlaylist()));
    }

    @Test
    public void repeatModesAtTheEndOfTheList() throws Exception {
        LocalTracks.prepare = true;
        controller.playPlaylist(tracks("A", "B"), 1, false);
        controller.setRepeatMode(2); // repeat one: B again
        // With prepare on, B plays to its end, and repeat one dispatches it a second time.
        runUntil(() -> LocalTracks.asked.size() == 2);
        assertEquals(Arrays.asList("track:B", "track:B"), LocalTracks.asked);
        controller.setRepeatMode(1); // repeat all: from the last back to the first
        runUntil(() -> "A".equals(controller.getCurrentMedia().title));
        controller.setRepeatMode(0); // repeat none: A, then B, then it stays on B, paused
        runUntil(() -> controller.getPlayState() == 1);
        assertEquals("B", controller.getCurrentMedia().title);
        assertEquals(Arrays.asList("track:B", "track:B", "track:A", "track:B"), LocalTracks.asked);
    }

    @Test
    public void preparedSourcePlaysAndStops() throws Exception {
        LocalTracks.prepare = true;
        controller.playPlaylist(tracks("A"), 0, false);
        // What the app tells the moment ExoPlayer plays: the tone can play to its end within one step.
        List<String> playing = new ArrayList<>();
        ((ExoVideoPlayer) controller.player.getQueue().playlistManager.player).player.addListener(new Player.EventListener() {
            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                if (isPlaying) playing.add(controller.getPlayState() + " " + controller.getDuration() + " "
                        + service.get().mediaControls.buildNotification().actions[1].title);
            }
        });
        runUntil(() -> !playing.isEmpty());
        // State 0 while playing, a duration of 2000 ms from the tone, and the notification's
        // middle action offering Pause.
        assertEquals("0 2000 Pause", playing.get(0));
        runUntil(() -> controller.getPlayState() == 1); // ended
        assertEquals(2000, controller.getPosition());
        // the poll after the end: a poll just before it may have seen the position past the duration
        runUntil(() -> last(PlaybackStateChanged.class).playState == 1 && last(PlaybackProgressEvent.class).position == 2000);
        assertEquals(2000, last(PlaybackProgressEvent.class).duration);

        // Stopping gives state 4, and after 600 ms of looper time the progress tracker has dropped
        // its executor.
        controller.stopPlaybackAndMonitor();
        assertEquals(4, controller.getPlayState());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertNull(service.get().getProgressTracker().executor);
    }

    @Test
    public void notificationAndMediaKeysControlPlayback() throws Exception {
        ArrayList<MediaModel> list = tracks("A", "B");
        list.get(0).artworkUrl = null; // no art: the notification keeps its icon
        controller.playPlaylist(list, 0, false);
        android.app.NotificationManager notifications = app.getSystemService(android.app.NotificationManager.class);
        runUntil(() -> shadowOf(notifications).getNotification(MediaNotificationManager.NOTIFY_TAG) != null);
        Notification n = shadowOf(notifications).getNotification(MediaNotificationManager.NOTIFY_TAG);
        assertEquals("A", shadowOf(n).getContentTitle().toString());
        assertEquals("by A", shadowOf(n).getContentText().toString());
        assertEquals(Arrays.asList("Previous", "Play", "Next"),
                Arrays.asList(n.actions[0].title, n.actions[1].title, n.actions[2].title));

        // Per the titles checked above, actions[2] is Next and actions[0] is Previous. Each intent
        // is sent, and idle lets the service act on it.
        n.actions[2].actionIntent.send();
        idle();
        assertEquals("B", controller.getCurrentMedia().title);
        n.actions[0].actionIntent.send();
        idle();
        assertEquals("A", controller.getCurrentMedia().title);
        // The notification offers Play here, so the pause goes through the service's own
        // pausePendingIntent; the Play action then brings the state back to 2.
        service.get().mediaControls.pausePendingIntent.send();
        idle();
        assertEquals(1, controller.getPlayState());
        n.actions[1].actionIntent.send();
        idle();
        assertEquals(2, controller.getPlayState());

        // A media-button broadcast with KEYCODE_MEDIA_NEXT moves to the next track, just as the
        // notification's Next action did.
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_NEXT)));
        idle();
        assertEquals("B", controller.getCurrentMedia().title);
    }

    @Test
    public void harmlessMistakesChangeNothing() throws Exception {
        Notification none = service.get().mediaControls.buildNotification();
        assertNull(none); // no current track
        // An empty list dispatches nothing and leaves no current track.
        controller.playPlaylist(new ArrayList<>(), 0, false);
        assertNull(controller.getCurrentMedia());
        assertTrue(LocalTracks.asked.isEmpty());
        service.get().mediaControls.updateNotification(null, 0);
        // Even after 250 ms of looper time, a null update has not put the service in the
        // foreground.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        assertFalse(service.get().mediaControls.foreground);

        controller.player = null; // no player bound
        controller.playPlaylist(tracks("A"), 0, false);
        controller.playNext();
        controller.seekTo(10);
        // With no player bound, none of these calls take effect: the state is 4, the playlist is
        // empty and there is no sleep timer.
        assertEquals(4, controller.getPlayState());
        assertTrue(controller.getPlaylist().isEmpty());
        assertNull(controller.getSleepTimer());
    }
}
