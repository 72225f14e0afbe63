package live.coconut.player.playerview;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import ads.pages.DataBridgesTest;
import app.api.request.ApiCommand;
import app.player.controller.PlayerController;
import com.callarel.myplayer.player.service.MusicPlayer;
import live.coconut.Application;
import live.coconut.react567.TangramActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSettings;
import server.BackendServer;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The app started as a user starts it, its launcher screen asked (launch extra "action") for the
 * stand-in script's ACTION.PLAY.ALL, whose PLAYER.PLAY_TRACKS plays the catalogue. The backend
 * stand-in serves its own script and a 20 s silent tone written here. ExoPlayer under Robolectric
 * plays as fast as the clock is moved, so tests mostly let posted work run without moving it
 * (settle) and move it (runUntil) only where the player has to get ready.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = DataBridgesTest.App.class)
public abstract class AppPlaying {
    protected final PlayerController controller = PlayerController.InstanceHolder.instance;
    protected Application app;
    protected BackendServer backend;
    protected ServiceController<MusicPlayer> service;
    protected final List<ActivityController<?>> opened = new ArrayList<>();
    /** The player screen the script's PLAY_TRACKS opened. */
    protected MusicPlayerViewActivity screen;

    @Before
    public void playThroughTheApp() throws Exception {
        app = (Application) RuntimeEnvironment.getApplication();
        ShadowSettings.setCanDrawOverlays(true);
        Path www = Files.createTempDirectory("www");
        File stubs = BackendServer.defaultRoot();
        Files.createDirectories(www.resolve("audio"));
        Files.copy(new File(stubs, "app.js").toPath(), www.resolve("app.js"));
        Files.write(www.resolve("audio/tone.wav"), wav(20));
        backend = new BackendServer(www.toFile());
        backend.start(0);
        ApiCommand.backendUrl = backend.getBaseUrl();
        service = Robolectric.buildService(MusicPlayer.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MusicPlayer.class), service.get().onBind(null));
        open(TangramActivity.class, new Intent(app, TangramActivity.class).putExtra("action", "ACTION.PLAY.ALL"));
        settle(() -> controller.getCurrentMedia() != null && controller.isPlaying());
        screen = openStarted(MusicPlayerViewActivity.class);
        settle(() -> screen.jsHelper.screenObject != null); // SCREEN.MUSICPLAYER.REQUEST's
    }

    @After
    public void closeAll() {
        for (ActivityController<?> a : opened) {
            quietly(a::pause);
            quietly(a::stop);
            quietly(a::destroy);
        }
        service.get().getProgressTracker().stopPolling();
        quietly(service::destroy);
        controller.player = null;
        backend.stop();
        ApiCommand.backendUrl = null;
    }

    /** Runs step and the work posted, some of which (a script's toast for a closed screen) fails. */
    static void quietly(Runnable step) {
        try {
            step.run();
        } catch (RuntimeException ignored) {
        }
        for (int i = 0; i < 20; i++) {
            try {
                idle(0);
                return;
            } catch (RuntimeException ignored) {
            }
        }
    }

    /** 8 kHz mono 16-bit PCM silence. */
    static byte[] wav(int seconds) {
        int n = 16000 * seconds;
        ByteBuffer b = ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + n).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(n);
        return b.array();
    }

    protected <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> a = Robolectric.buildActivity(type, intent).setup();
        opened.add(a);
        idle(0);
        return a.get();
    }

    /** Waits for the app to start an activity of this type, and returns its intent. */
    protected Intent started(Class<? extends Activity> type) throws InterruptedException {
        Intent[] found = {null};
        settle(() -> {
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
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Lets the script, the monitor and the loaders answer, running what they post, clock still. */
    protected static void settle(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 60_000;
        while (System.currentTimeMillis() < deadline && !done.getAsBoolean()) {
            Thread.sleep(20);
            idle(0);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Runs the clock in small steps, giving the script and ExoPlayer's loader time. */
    protected static void runUntil(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 60_000;
        while (System.currentTimeMillis() < deadline && !done.getAsBoolean()) {
            idle(10);
            Thread.sleep(5);
        }
        assertTrue(done.getAsBoolean());
    }
}
