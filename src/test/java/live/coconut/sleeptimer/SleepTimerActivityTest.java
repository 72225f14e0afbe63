package live.coconut.sleeptimer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.Looper;
import android.view.View;

import app.player.EventDispatcher;
import app.player.controller.PlayerController;

import com.callarel.myplayer.player.model.MediaModel;
import com.callarel.myplayer.player.service.MusicPlayer;
import com.squareup.picasso.PicassoProvider;

import java.time.Duration;
import java.util.ArrayList;

import live.coconut.sleeptimer.ui.SleepTimerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SleepTimerActivityTest {

    /** Resolves no track: the queue stays asked-for (state 2), which counts as playing. */
    public static class NoTracks extends EventDispatcher {
        @Override
        public void dispatch(String url, Handler handler) {
        }
    }

    final PlayerController controller = PlayerController.InstanceHolder.instance;
    ServiceController<MusicPlayer> service;

    @Before
    public void playAList() {
        Robolectric.setupContentProvider(PicassoProvider.class);
        controller.pageClass = NoTracks.class;
        service = Robolectric.buildService(MusicPlayer.class).create();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), MusicPlayer.class), service.get().onBind(null));
        controller.player = service.get();
        ArrayList<MediaModel> list = new ArrayList<>();
        MediaModel m = new MediaModel();
        m.title = "A";
        m.url = "track:A";
        m.artworkUrl = "";
        list.add(m);
        controller.playPlaylist(list, 0, false);
    }

    @After
    public void stop() {
        service.get().getProgressTracker().stopPolling();
        service.destroy();
        controller.player = null;
    }

    static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void countsDownStopsKeepingTheTimeAndPausesAtTheEnd() {
        SleepTimerActivity screen = Robolectric.buildActivity(SleepTimerActivity.class).setup().get();
        assertEquals(1, screen.hourPicker.getValue());
        assertEquals(30, screen.minutePicker.getValue());
        assertEquals("Start", screen.actionButton.getText().toString());

        screen.actionButton.performClick();
        idleFor(0);
        assertEquals("Stop", screen.actionButton.getText().toString());
        assertEquals(View.GONE, screen.timerWrapper.getVisibility());
        assertEquals("01:30:00", screen.countdownView.getText().toString());
        idleFor(1000);
        assertEquals("01:29:59", screen.countdownView.getText().toString());

        screen.actionButton.performClick(); // Stop
        assertEquals("Start", screen.actionButton.getText().toString());
        assertEquals(View.VISIBLE, screen.timerWrapper.getVisibility());
        assertEquals(View.GONE, screen.countdownView.getVisibility());
        assertFalse(screen.timer.running);
        assertEquals(5_400_000 - 1500, screen.timer.remainingMillis);
        assertTrue(controller.isPlaying());

        screen.hourPicker.setValue(0);
        screen.minutePicker.setValue(1);
        screen.actionButton.performClick();
        idleFor(30_000);
        assertEquals("00:00:30", screen.countdownView.getText().toString());
        assertTrue(controller.isPlaying());
        idleFor(31_000);
        assertEquals(1, controller.getPlayState()); // paused
        assertEquals("Start", screen.actionButton.getText().toString());
        assertEquals(View.VISIBLE, screen.timerWrapper.getVisibility());
        assertEquals(View.GONE, screen.countdownView.getVisibility());
        assertFalse(screen.timer.running);
    }

    @Test
    public void finishesWithoutATimer() {
        controller.player = null; // the service binds after onCreate
        SleepTimerActivity screen = Robolectric.buildActivity(SleepTimerActivity.class).setup().get();
        assertTrue(screen.isFinishing());
        idleFor(0);
        assertSame(service.get(), controller.player);
    }
}
