/*
 * Runs a screen script that makes FIREBASE calls and checks what reached FirebaseAnalytics and
 * FirebaseMessaging. The test writes a one-function app.js into a temporary root and serves it
 * from a BackendServer. It points the static ApiCommand.backendUrl at that server, then asks
 * DemoApi for the ANALYTICS screen, whose SCREEN function makes the calls. The answer arrives
 * through a callback, so the test waits on a queue before reading the recorded events, properties
 * and topics. The After method stops the server and clears the static URL, so no later test
 * reaches a stopped server.
 */
package ads.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;

import live.coconut.TestApplication;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import app.api.command.DemoApi;
import app.api.request.ApiCommand;
import live.coconut.Application;
import server.BackendServer;

/** A script's FIREBASE calls, made through the app's screen command, reach the Firebase stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class FirebaseBridgeTest {

    /**
     * A fresh folder for each test, removed afterwards, so the app.js written here never outlives
     * this test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Null until the test creates it, so stopBackend must check before stopping.
     */
    private BackendServer server;

    @After
    public void stopBackend() {
        // The test may fail before the server exists.
        if (server != null) server.stop();
        // backendUrl is static and shared by every test in the process, so it goes back to null
        // here.
        ApiCommand.backendUrl = null;
    }

    @Test
    public void scriptLogsEventsSetsPropertiesAndTopics() throws Exception {
        File root = folder.newFolder("www");
        Files.write(new File(root, "app.js").toPath(), ("function SCREEN(args, done) {\n"
                + "  FIREBASE.LOG_EVENT('track_play', {rate: 1.5, count: 3, big: 3000000000, name: 'Tone', liked: true});\n"
                + "  FIREBASE.LOG_EVENT(null, {count: 1});\n"
                + "  FIREBASE.USER_PROPERTY('tier', 'free');\n"
                + "  FIREBASE.REG_TOPIC('news');\n"
                + "  FIREBASE.REG_TOPIC('deals');\n"
                + "  FIREBASE.REMOVE_TOPIC('news');\n"
                + "  return {};\n"
                + "}\n").getBytes(StandardCharsets.UTF_8));
        server = new BackendServer(root);
        // Started with port 0; the test never builds the address itself and reads it back from
        // getBaseUrl instead.
        server.start(0);
        ApiCommand.backendUrl = server.getBaseUrl();
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(Application.instance);
        // Both recorders are cleared before the request, so the size and set checks below count
        // only this script's calls.
        analytics.loggedEvents.clear();
        FirebaseMessaging.getInstance().subscribedTopics.clear();

        // Capacity 1 is enough: the request answers once. The callback may run on another thread,
        // so the test blocks in poll instead of reading a field.
        BlockingQueue<DemoApi.DemoResponse> answers = new ArrayBlockingQueue<>(1);
        new DemoApi().request(Collections.singletonMap("screenId", "ANALYTICS"), answers::add);
        // Waits up to 20 s; a null answer means a timeout and fails at assertNotNull.
        DemoApi.DemoResponse answer = answers.poll(20, TimeUnit.SECONDS);
        assertNotNull(answer);
        assertNull(answer.error);

        // The event without a name is dropped.
        assertEquals(1, analytics.loggedEvents.size());
        assertEquals("track_play", analytics.loggedEvents.get(0).name);
        Bundle params = analytics.loggedEvents.get(0).params;
        assertEquals(1.5, params.getDouble("rate"), 0);
        // The numbers keep their kinds: 3 fits an int and is compared as Integer 3, 3000000000 is
        // above the int maximum of 2147483647 and arrives as a Long, and 1.5 is read as a double.
        assertEquals(3, params.get("count"));
        assertEquals(3000000000L, params.get("big"));
        assertEquals("Tone", params.get("name"));
        // The boolean true arrives as the string "true", not as a Boolean.
        assertEquals("true", params.get("liked"));
        assertEquals("free", analytics.userProperties.get("tier"));
        // REG_TOPIC news, REG_TOPIC deals, then REMOVE_TOPIC news leaves only deals.
        assertEquals(Collections.singleton("deals"), FirebaseMessaging.getInstance().subscribedTopics);
    }
}
