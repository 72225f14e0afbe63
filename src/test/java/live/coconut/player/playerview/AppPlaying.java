/*
 * Base for tests that drive the real app from launch to its player screen. setup writes a temp web
 * root with app.js and a generated silent WAV, serves it locally and points ApiCommand at it. It
 * binds the playback service, opens TangramActivity with the play-all extra, opens the player
 * screen it starts, and waits until the screen has its object and the controller plays. Subclasses
 * share the process-wide controller, the bound service and the list of opened activities, which
 * closeAll tears down in reverse of setup. Waiting is done by settle and runUntil, both polling
 * with a 60 s deadline.
 */
package live.coconut.player.playerview;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.*;
import android.os.Looper;
import app.api.request.ApiCommand;
import app.player.controller.PlayerController;
import com.callarel.myplayer.player.service.MusicPlayer;
import live.coconut.Application;
import live.coconut.TestApplication;
import live.coconut.react567.TangramActivity;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.*;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSettings;
import server.BackendServer;
import java.nio.*;
import java.nio.file.*;
import java.time.Duration;
import java.util.*;
import java.util.function.BooleanSupplier;

/**
 * The app as a user starts it, asked by the launch extra "action" for the stand-in script's
 * ACTION.PLAY.ALL (PLAYER.PLAY_TRACKS: the catalogue plays, the player screen opens), the stand-in
 * serving a 20 s silent tone. ExoPlayer here plays as fast as it is fed, so tests mostly let posted
 * work run with the clock still (settle).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public abstract class AppPlaying {
    /**
     * The controller is a process-wide singleton, so closeAll clears its player to keep one test's
     * player out of the next.
     */
    protected final PlayerController controller = PlayerController.InstanceHolder.instance;
    protected Application app;
    protected BackendServer backend;
    protected ServiceController<MusicPlayer> service;
    /**
     * Every activity opened through open is recorded so closeAll can pause, stop and destroy it.
     */
    protected final List<ActivityController<?>> opened = new ArrayList<>();
    protected MusicPlayerViewActivity screen;

    @Before
    public void playThroughTheApp() throws Exception {
        app = (Application) RuntimeEnvironment.getApplication();
        // Overlay permission starts granted; tests that need it refused turn it off themselves.
        ShadowSettings.setCanDrawOverlays(true);
        Path www = Files.createTempDirectory("www");
        Files.copy(BackendServer.defaultRoot().toPath().resolve("app.js"), www.resolve("app.js"));
        // 8000 samples per second at 2 bytes each is 16000 bytes a second; 20 seconds makes n =
        // 320000 data bytes.
        int n = 16000 * 20; // 8 kHz mono 16-bit PCM
        // A 44-byte header: RIFF size 36 + n is the file length minus 8, a 16-byte fmt chunk with
        // format 1, 1 channel, 8000 Hz, 16000 bytes a second, block align 2 and 16 bits, then the
        // data chunk size n. The rest stays zero, so the audio is silence.
        ByteBuffer wav = ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".getBytes())
                .putInt(36 + n).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(n);
        Files.write(Files.createDirectories(www.resolve("audio")).resolve("tone.wav"), wav.array());
        backend = new BackendServer(www.toFile());
        backend.start(0);
        // Reset to null in closeAll, so no later test reaches this test's server.
        ApiCommand.backendUrl = backend.getBaseUrl();
        service = Robolectric.buildService(MusicPlayer.class).create();
        // Binding MusicPlayer now returns this service's binder, so screens that bind it talk to
        // the same instance the test destroys.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MusicPlayer.class), service.get().onBind(null));
        open(TangramActivity.class, new Intent(app, TangramActivity.class).putExtra("action", "ACTION.PLAY.ALL"));
        screen = openStarted(MusicPlayerViewActivity.class);
        settle(() -> screen.jsHelper.screenObject != null && controller.isPlaying()); // SCREEN.MUSICPLAYER.REQUEST's
    }

    @After
    public void closeAll() {
        // Each step is run quietly, so one screen failing to close does not leave the others open.
        for (ActivityController<?> a : opened) {
            quietly(a::pause);
            quietly(a::stop);
            quietly(a::destroy);
        }
        // Polling is stopped before the service is destroyed so it posts nothing more after
        // teardown.
        service.get().getProgressTracker().stopPolling();
        quietly(service::destroy);
        controller.player = null;
        backend.stop();
        ApiCommand.backendUrl = null;
    }

    /** Runs step and the work posted, some of which (a script's toast for a closed screen) fails. */
    static void quietly(Runnable step) {
        // Exceptions from the step itself are dropped as well as those from the posted work.
        try {
            step.run();
        } catch (RuntimeException ignored) {
        }
        // A posted task that throws aborts the idle and leaves later tasks queued; retrying up to
        // 20 times runs them, and after 20 failures the rest are abandoned.
        for (int i = 0; i < 20; i++) {
            try {
                idle(0);
                return;
            } catch (RuntimeException ignored) {
            }
        }
    }

    protected <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup runs the full create-to-resume cycle before the activity is returned.
        ActivityController<T> a = Robolectric.buildActivity(type, intent).setup();
        opened.add(a);
        // Running what onCreate and onResume posted lets the screen start its loads before the
        // caller looks at it.
        idle(0);
        return a.get();
    }

    /** Waits for the app to start an activity of this type, and returns its intent. */
    protected Intent started(Class<? extends Activity> type) throws InterruptedException {
        Intent[] found = {null};
        settle(() -> {
            // Every started intent is drained, keeping the last that matches; non-matching ones
            // are discarded, so a later call never sees them.
            for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
                if (i.getComponent() != null && type.getName().equals(i.getComponent().getClassName())) found[0] = i;
            }
            return found[0] != null;
        });
        return found[0];
    }

    protected <T extends Activity> T openStarted(Class<T> type) throws InterruptedException {
        return open(type, started(type));
    }

    protected static void idle(long ms) {
        // With 0 ms this runs only tasks already due, leaving the looper clock where it is.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Lets the script, the monitor and the loaders answer, running what they post, clock still. */
    protected static void settle(BooleanSupplier done) throws InterruptedException {
        await(done, 0);
    }

    /** Runs the clock in small steps until done. */
    protected static void runUntil(BooleanSupplier done) throws InterruptedException {
        await(done, 10);
    }

    static void await(BooleanSupplier done, long step) throws InterruptedException {
        // The deadline uses wall time, since the looper clock moves only when idled.
        long deadline = System.currentTimeMillis() + 60_000;
        while (System.currentTimeMillis() < deadline && !done.getAsBoolean()) {
            // The sleep gives the server, player and loader threads real time to post their
            // answers.
            Thread.sleep(10);
            idle(step);
        }
        // done is evaluated once more, so the test fails here if the deadline passed first.
        assertTrue(done.getAsBoolean());
    }
}
