/*
 * Tests interstitial mediation end to end. initialize points the AdManager singleton at a config
 * URL served by a local BackendServer and waits for the Callback's onResult. It then returns the
 * manager, whose getAdNetworkManagers maps unit keys to AdManager2 units. The tests load a unit
 * from network index 0 and follow fallback, timeout, skipping and showing through getMAdNets.
 * results keeps every answer within a test, and stopServer stops whichever server the test
 * started.
 */
package app.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import live.coconut.TestApplication;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import ads.pages.DataBridgesTest;
import server.BackendServer;

/** Interstitial mediation: configs served by the backend stand-in, networks on the ad stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class AdManagerTest {

    /**
     * A fresh folder for each test, where servedUnit writes its config and which it serves as the
     * server root.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<Boolean> results = new ArrayList<>();
    private BackendServer server;

    @After
    public void stopServer() {
        // server is set only once serve has run, so a test that fails earlier leaves it null.
        if (server != null) server.stop();
    }

    private String serve(File root) throws Exception {
        server = new BackendServer(root);
        // Port 0 lets the server choose a free port, which start returns. The trailing slash lets
        // callers append relative paths such as ads/mediation.json.
        return "http://127.0.0.1:" + server.start(0) + "/";
    }

    private static void runUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        // If done still does not hold after about 300 rounds (1.5 s of sleeps plus 6 s of looper
        // time), the test fails with "timed out".
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Fetches the config at url through AdManager and waits for its answer. */
    private AdManager initialize(String url) throws InterruptedException {
        AdManager manager = AdManager.getInstance(activity);
        // The manager is a singleton and results keeps growing within a test, so a second
        // initialize must wait for one more answer, not just any answer.
        int before = results.size();
        manager.initializeWithContext(activity, url, new AdMediationManager.Callback() {
            @Override
            public void onResult(AdMediationManager m, boolean success) {
                results.add(success);
            }

            @Override
            public void onError(AdMediationManager m, Exception e) {
                // Any error callback fails the test at once, so only onResult, with true or false,
                // is an expected outcome.
                throw new AssertionError(e);
            }
        });
        runUntil(() -> results.size() > before);
        return manager;
    }

    @Test
    public void failedNetworkFallsBackToTheNextWhichLoadsAndShows() throws Exception {
        // stubs/server/www/ads/mediation.json: unit "0" = AdMob with an empty ad unit id, then Facebook.
        String base = serve(BackendServer.defaultRoot());
        AdManager2 unit = initialize(base + "ads/mediation.json").getAdNetworkManagers().get("0");
        assertTrue(results.get(0));
        // Both networks are kept, even though the first has an empty unit id; the empty id only
        // shows up as a failed load.
        assertEquals(2, unit.getMAdNets().size());

        assertTrue(unit.loadAdNetwork(activity, 0));
        runUntil(() -> unit.getMAdNets().get(1).isReady());
        assertFalse(unit.getMAdNets().get(0).isLoaded());

        // This is in seconds, the unit getLastShownAt is compared in. It is taken before show, so
        // any stamp that show sets is at least this value.
        long now = System.currentTimeMillis() / 1000;
        assertTrue(unit.getMAdNets().get(1).show(activity));
        runUntil(() -> unit.getLastShownAt() != 0);
        assertTrue(unit.getLastShownAt() >= now);
        assertFalse(unit.getMAdNets().get(1).isLoaded());
    }

    @Test
    public void configWhoseVersionIsNotNewerIsRefused() throws Exception {
        String base = serve(BackendServer.defaultRoot());
        AdManager manager = initialize(base + "ads/mediation.json");
        AdManager2 unit = manager.getAdNetworkManagers().get("0");
        String stored = manager.getMediationManager().getPreferences().getString("AD_MEDIATION_raw_config", null);
        assertNotNull(stored);

        initialize(base + "ads/mediation.json");
        // Serving the same config again means the version is not newer, so onResult gets false and
        // both the unit object and the stored raw config stay unchanged.
        assertEquals(false, results.get(1));
        assertSame(unit, manager.getAdNetworkManagers().get("0"));
        assertEquals(stored, manager.getMediationManager().getPreferences().getString("AD_MEDIATION_raw_config", null));
    }

    /** The unit of a served config (version 2) whose one unit is unitJson. */
    private AdManager2 servedUnit(String unitJson) throws Exception {
        File root = folder.newFolder("www");
        // Version 2 with a single unit under key "u", which is the key the test then looks up.
        Files.write(new File(root, "unit.json").toPath(), ("{\"version\": 2, \"units\": {\"u\": " + unitJson + "}}")
                .getBytes(StandardCharsets.UTF_8));
        return initialize(serve(root) + "unit.json").getAdNetworkManagers().get("u");
    }

    @Test
    public void loadTimeoutMovesOnToTheNextNetwork() throws Exception {
        AdManager2 unit = servedUnit("{\"time_out\": 0,"
                + " \"networks\": [{\"type\": \"pb\", \"ad_unit_id\": \"first\"}, {\"type\": \"pb\", \"ad_unit_id\": \"second\"}]}");

        assertTrue(unit.loadAdNetwork(activity, 0));
        // The timeout (0 s) is due before the first network answers.
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertFalse(unit.getMAdNets().get(0).isLoaded());
        assertTrue(unit.getMAdNets().get(1).isLoaded());
    }

    @Test
    public void aNetworkOfUnknownTypeIsSkippedAndTheNextLoadsItsOwnUnit() throws Exception {
        AdManager2 unit = servedUnit("{\"time_out\": 30,"
                + " \"networks\": [{\"type\": \"xx\", \"ad_unit_id\": \"\"}, {\"type\": \"pb\", \"ad_unit_id\": \"first\"}]}");
        // The network of unknown type xx is dropped when the config is read, so index 0 is now the
        // pb network.
        assertEquals(1, unit.getMAdNets().size());
        assertTrue(unit.loadAdNetwork(activity, 0));
        runUntil(() -> unit.getMAdNets().get(0).isReady());
    }
}
