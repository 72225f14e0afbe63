package ads.pages;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.callarel.myplayer.player.service.MusicPlayer;

import org.json.JSONArray;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;

import java.io.File;
import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import app.api.request.ApiCommand;
import app.player.controller.PlayerController;
import app.tangram.loader.TangramHost;
import live.coconut.Application;
import live.coconut.react567.TangramActivity;
import server.BackendServer;

/**
 * Opens the screen SCREEN.JOBS of the test script (src/test/resources/jobs-www/app.js) in the
 * app's TangramActivity and runs script actions there as a cell's action runs; the stand-in's own
 * files (stubs/server/www) are served at media.
 */
public abstract class ScreenHarness {

    static BackendServer script;
    static BackendServer media;
    TangramActivity activity;
    TangramHost host;

    @BeforeClass
    public static void serve() throws Exception {
        script = new BackendServer(new File(ScreenHarness.class.getResource("/jobs-www/app.js").toURI()).getParentFile());
        script.start(0);
        media = BackendServer.withDefaultRoot();
        media.start(0);
    }

    @AfterClass
    public static void stopServing() {
        script.stop();
        media.stop();
    }

    @Before
    public void openScreen() {
        ApiCommand.backendUrl = script.getBaseUrl();
        // The system binds the player service the activity asks for.
        MusicPlayer player = Robolectric.buildService(MusicPlayer.class).create().get();
        shadowOf(Application.instance).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(Application.instance, MusicPlayer.class), new ComponentName(Application.instance, MusicPlayer.class), player.onBind(null));
        activity = Robolectric.buildActivity(TangramActivity.class,
                new Intent(Application.instance, TangramActivity.class).putExtra("id", "SCREEN.JOBS")).setup().get();
        host = activity.tangramManager;
        until(() -> activity.recyclerView.getChildCount() == 5);
    }

    @After
    public void closeScreen() {
        ApiCommand.backendUrl = null;
        PlayerController.InstanceHolder.instance.player = null;
    }

    /** Runs the main looper, its clock and the other threads on until done holds. */
    static void until(BooleanSupplier done) {
        long end = System.nanoTime() + 20_000_000_000L;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.nanoTime() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the main looper and the other threads for a second of both clocks. */
    static void settle() {
        long end = System.nanoTime() + 1_000_000_000L;
        until(() -> System.nanoTime() > end);
    }

    /** Runs action in the screen's script, as a tapped cell does. */
    void act(String action) {
        host.dispatchAction(action);
    }

    /** What the script has logged: its log(...) calls and the ids it was sent to. */
    JSONArray log() {
        AtomicReference<JSONArray> log = new AtomicReference<>();
        host.getScreenEngine().request(Collections.singletonMap("screenId", "LOG"), r -> log.set(r.json.optJSONArray("log")));
        until(() -> log.get() != null);
        return log.get();
    }

    /** The log once it has count entries. */
    JSONArray log(int count) {
        JSONArray[] log = new JSONArray[1];
        until(() -> (log[0] = log()).length() >= count);
        return log[0];
    }
}
