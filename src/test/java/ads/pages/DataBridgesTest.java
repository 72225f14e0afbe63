/*
 * Robolectric tests that serve the script folder through a BackendServer, point ApiCommand at it
 * and run named jobs through DemoApi. Each job's JSON answer is checked against what the bridges
 * stored or returned. The document store and database manager are recreated before each test, so
 * tests do not see one another's data. The referrer test instead drives InstallReferrerListener
 * with a fake store client.
 */
package ads.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.couchbase.lite.CouchbaseLite;
import com.couchbase.lite.Database;
import com.couchbase.lite.DatabaseConfiguration;
import com.couchbase.lite.MutableDocument;

import org.json.JSONArray;
import org.json.JSONObject;
import live.coconut.TestApplication;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import ads.pages.model.DatabaseManager;
import ads.pages.model.DocumentStore;
import ads.pages.model.InstallReferrerFetcher;
import ads.pages.model.InstallReferrerListener;
import app.api.command.DemoApi;
import app.api.request.ApiCommand;
import live.coconut.Application;
import server.BackendServer;

/** The data jobs run from a script (src/test/resources/data-www/app.js) through the bridges. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class DataBridgesTest {


    private static BackendServer server;

    @BeforeClass
    public static void serveScript() throws Exception {
        // The server is given the folder containing app.js, found through the test classpath.
        server = new BackendServer(new File(DataBridgesTest.class.getResource("/data-www/app.js").toURI()).getParentFile());
        server.start(0);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void freshStores() {
        // Each test points requests at this server; the value is set back to null afterwards so it
        // cannot leak into other test classes.
        ApiCommand.backendUrl = server.getBaseUrl();
        // Each test has its own files folder: the singletons must open their databases there.
        DocumentStore.Companion.setInstance(DocumentStore.Companion.create(Application.instance));
        DatabaseManager.Companion.setInstance(DatabaseManager.Companion.create(Application.instance));
    }

    @After
    public void defaultBackend() {
        ApiCommand.backendUrl = null;
    }

    /** Runs the script's job and waits for its answer, running the main looper meanwhile. */
    private static JSONObject run(String job) throws Exception {
        DemoApi command = new DemoApi();
        // The one-element array lets the callback hand its result out of the lambda, and the latch
        // signals that it came.
        final DemoApi.DemoResponse[] response = new DemoApi.DemoResponse[1];
        final CountDownLatch latch = new CountDownLatch(1);
        // screenId selects which job the script runs.
        command.request(Collections.singletonMap("screenId", job), result -> {
            response[0] = result;
            latch.countDown();
        });
        long end = System.currentTimeMillis() + 20_000;
        // Robolectric's main looper runs posted work only when idled, so it is idled every 10 ms
        // until the answer comes or 20 seconds pass.
        while (!latch.await(10, TimeUnit.MILLISECONDS) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A timeout fails here with a message, before response[0] would be read as null.
        assertTrue("no answer in time", latch.getCount() == 0);
        assertNull(response[0].error);
        return response[0].json;
    }

    @Test
    public void documentStoreSavesQueriesUpdatesAndDeletes() throws Exception {
        JSONObject out = run("STORE");
        JSONArray songs = out.getJSONArray("songs");
        // Songs come back newest first, so b, saved after a, is listed before it.
        assertEquals(2, songs.length());
        assertEquals("b", songs.getJSONObject(0).getString("docId"));
        assertEquals("a", songs.getJSONObject(1).getString("docId"));

        JSONObject created = out.getJSONObject("created");
        JSONObject updated = out.getJSONObject("updated");
        assertEquals(9, updated.getJSONObject("data").getInt("n"));
        // The update keeps the create time and gives a later update time.
        assertEquals(created.getLong("create"), updated.getLong("create"));
        assertTrue(updated.getLong("update") > created.getLong("update"));
        assertEquals(0, out.getInt("deleted"));

        // b deleted; c saved again as a song replaces the album and is the newest
        JSONArray after = out.getJSONArray("after");
        assertEquals(2, after.length());
        assertEquals("c", after.getJSONObject(0).getString("docId"));
        assertEquals(4, after.getJSONObject(0).getJSONObject("data").getInt("n"));
        assertEquals("a", after.getJSONObject(1).getString("docId"));
        // An empty album list shows that c was moved to songs rather than copied into a second
        // document.
        assertEquals(0, out.getJSONArray("albums").length());
    }

    @Test
    public void databasesPerIdAreKeptApartAndListed() throws Exception {
        JSONObject out = run("PER_DB");
        assertEquals(1, out.getJSONArray("one").length());
        assertEquals(5, out.getJSONArray("one").getJSONObject(0).getJSONObject("data").getInt("n"));
        assertEquals(2, out.getJSONArray("two").getJSONObject(0).getJSONObject("data").getInt("n"));
        assertEquals(0, out.getJSONArray("gone").length());
        String names = out.getJSONArray("names").toString();
        // Contains checks on the JSON text keep the test independent of the names' order and of
        // any other databases present.
        assertTrue(names, names.contains("\"one\"") && names.contains("\"two\"") && names.contains("\"music\""));
    }

    @Test
    public void oldDataGivesThePlaylistsAndTheDefaultWithTheirTracks() throws Exception {
        // Seeds the earlier-data layout in "music" before the job runs, with the same property
        // names MusicDatabase reads.
        CouchbaseLite.init(Application.instance);
        Database music = new Database("music", new DatabaseConfiguration());
        // p1's LARGEIMAGEURI is null, so the job must give the placeholder URI checked below.
        music.save(new MutableDocument("p1").setString("TYPE", "PLAYLIST").setString("ID", "p1")
            .setString("TITLE", "Road").setString("SMALLIMAGEURI", "http://img/s.png").setString("LARGEIMAGEURI", null));
        // The default playlist has no TYPE and is expected as the second entry, after the one TYPE
        // query finds.
        music.save(new MutableDocument("DEFAULT_PLAYLIST").setString("TITLE", "Saved"));
        music.save(new MutableDocument("t1").setString("PLAYLIST", "p1").setString("TITLE", "Song")
            .setString("ARTIST", "Band").setLong("DURATION", 61000).setString("TRACKID", "42"));
        music.save(new MutableDocument("t2").setString("PLAYLIST", "DEFAULT_PLAYLIST").setString("TITLE", "Other"));

        JSONObject out = run("OLD");
        // The same result is checked in all three forms the job returns: two objects and one text.
        for (JSONObject data : new JSONObject[]{out.getJSONObject("data"), out.getJSONObject("data2"), new JSONObject(out.getString("text"))}) {
            JSONArray old = data.getJSONArray("old");
            assertEquals(2, old.length());
            JSONObject first = old.getJSONObject(0);
            assertEquals("Road", first.getString("title"));
            assertEquals("http://img/s.png", first.getString("smallImage"));
            assertEquals("missingart://thumbnail.example", first.getString("largeImage"));
            JSONObject track = first.getJSONArray("tracks").getJSONObject(0);
            assertEquals("Song", track.getString("title"));
            assertEquals("Band", track.getString("artist"));
            // DURATION was stored as a long of 61000 and must come back unchanged.
            assertEquals(61000, track.getLong("duration"));
            assertEquals("42", track.getString("trackId"));
            assertEquals("Saved", old.getJSONObject(1).getString("title"));
            assertEquals("Other", old.getJSONObject(1).getJSONArray("tracks").getJSONObject(0).getString("title"));
        }
    }

    @Test
    public void referrerPairsAreKeptAndAnEmptyOneWritesNothing() throws Exception {
        SharedPreferences preferences = SystemModule.PreferencesHolder.getPreferences();
        // The app's own connection finds no store service here: nothing is written.
        assertFalse(preferences.contains("DSP_NDDTD"));

        connect("");
        assertFalse(preferences.contains("DSP_NDDTD"));

        // Traced pairs: "utm_term=" keeps an empty value, "flag" without '=' also gets "", and
        // "gclid=x%3Dy=z" splits at its first '=', then decodes %3D, giving "x=y=z".
        connect("utm_source=a&utm_medium=b&utm_term=&flag&gclid=x%3Dy=z");
        String kept = preferences.getString("DSP_NDDTD", null);
        assertEquals("{\"utm_source\":\"a\",\"utm_medium\":\"b\",\"utm_term\":\"\",\"flag\":\"\",\"gclid\":\"x=y=z\"}",
            new JSONObject(kept).getJSONObject("rf").toString());
    }

    /** Connects as the app does, to a store that answers with referrer. */
    private static void connect(String referrer) {
        Bundle details = new Bundle();
        details.putString("install_referrer", referrer);
        // The fake reports ready and answers OK at once, so the listener reads the details before
        // connect returns and the checks can follow right away.
        InstallReferrerFetcher.mReferrerClient = new InstallReferrerClient() {
            public boolean isReady() { return true; }
            public void startConnection(InstallReferrerStateListener listener) {
                listener.onInstallReferrerSetupFinished(InstallReferrerClient.InstallReferrerResponse.OK);
            }
            public void endConnection() { }
            public ReferrerDetails getInstallReferrer() { return new ReferrerDetails(details); }
        };
        InstallReferrerFetcher.mReferrerClient.startConnection(new InstallReferrerListener(Application.instance));
    }

    @Test
    public void mistakesGiveTheCallbacksWhatTheCodeSays() throws Exception {
        // Each entry records whether the bridge answered and what the callback received, one per
        // step of the script.
        JSONArray out = run("MISTAKES").getJSONArray("out");
        String[] expected = {
            "{\"bridge\":false,\"result\":null}", "{\"bridge\":false,\"result\":null}",
            "{\"bridge\":true,\"result\":null}", "{\"bridge\":true,\"result\":null}",
            "{\"bridge\":true,\"result\":\"undefined\"}", "{\"bridge\":true,\"result\":0}",
            "{\"bridge\":true,\"result\":[]}", "{\"bridge\":false,\"result\":null}",
            "{\"bridge\":true,\"result\":null}", "{\"bridge\":true,\"result\":null}",
            "{\"bridge\":true,\"result\":\"\"}", "{\"bridge\":true,\"result\":\"\"}",
            "{\"bridge\":false,\"result\":null}", "{\"bridge\":false,\"result\":null}"};
        assertEquals(expected.length, out.length());
        for (int i = 0; i < expected.length; i++) {
            assertEquals("step " + i, expected[i], out.getJSONObject(i).toString());
        }
        // "nope" is never saved, so its query is empty.
        assertEquals(0, DocumentStore.Companion.getInstance(Application.instance).queryByDocId("nope").length());
        // the entry without data is left out, the one after it saved
        assertEquals(0, DocumentStore.Companion.getInstance(Application.instance).queryByDocId("m").length());
        assertEquals(1, DocumentStore.Companion.getInstance(Application.instance).queryByDocId("k").length());
    }
}
