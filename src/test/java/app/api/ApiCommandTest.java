/*
 * Runs the script engine's commands through ApiCommand against a local BackendServer. startBackend
 * points the static ApiCommand.backendUrl at the server, and stopBackend clears it again so no
 * test inherits another test's URL. ask sends a one-entry argument map through request and blocks
 * on a one-slot queue for the reply. The tests cover DemoApi screens, the PlayerApi track URL, a
 * BridgeObject module called from a served app.js script, and errors from an unknown screen, a
 * failing script and a stopped backend.
 */
package app.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import live.coconut.TestApplication;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.liquidplayer.javascript.JSContext;
import org.liquidplayer.javascript.JSFunction;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import ads.pages.BridgeObject;
import ads.pages.DataBridgesTest;
import app.api.command.DemoApi;
import app.api.command.PlayerApi;
import app.api.request.ApiCommand;
import app.api.request.ApiResult;
import server.BackendServer;

/** The script engine's jobs, each through ApiCommand as the app calls it, on the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class ApiCommandTest {

    private BackendServer server;

    @Before
    public void startBackend() throws Exception {
        server = BackendServer.withDefaultRoot();
        server.start(0);
        ApiCommand.backendUrl = server.getBaseUrl();
    }

    @After
    public void stopBackend() {
        server.stop();
        ApiCommand.backendUrl = null;
    }

    private static <T extends ApiResult> T ask(ApiCommand<T> command, String key, Object value) throws InterruptedException {
        // One slot is enough because the test expects one answer per request. answers::add is the
        // callback, so the reply can arrive on any thread while this thread waits in poll.
        final BlockingQueue<T> answers = new ArrayBlockingQueue<>(1);
        Map<String, Object> args = new HashMap<>();
        args.put(key, value);
        command.request(args, answers::add);
        // poll gives up after 20 s and returns null, which the next assert turns into a failure
        // naming the value that was asked for.
        T answer = answers.poll(20, TimeUnit.SECONDS);
        assertNotNull("no answer for " + value, answer);
        return answer;
    }

    @Test
    public void screenRequestsAnswerTheirOwnScreens() throws Exception {
        DemoApi api = new DemoApi();
        DemoApi.DemoResponse browser = ask(api, "screenId", "SCREEN.BROWSER.REQUEST");
        DemoApi.DemoResponse player = ask(api, "screenId", "SCREEN.MUSICPLAYER.REQUEST");
        assertNull(browser.error);
        assertTrue(browser.json.has("screenObject"));
        assertTrue(browser.json.getJSONObject("templates").has("TextRow"));
        assertEquals("browser-header", browser.json.getJSONArray("data").getJSONObject(0).getString("id"));
        assertEquals("player-header", player.json.getJSONArray("data").getJSONObject(0).getString("id"));
    }

    @Test
    public void trackRequestAnswersItsStreamUrl() throws Exception {
        PlayerApi.PlayerResponse track = ask(new PlayerApi(), "id", "track:tone-1");
        assertNull(track.error);
        // The track resolves to a file on the same server, so the expected URL is built from that
        // server's base URL.
        assertEquals(server.getBaseUrl() + "audio/tone.wav", track.url);
    }

    /** A module as the bridges are made: a BridgeObject whose public methods the script calls. */
    public static class EchoModule extends BridgeObject {
        public EchoModule(JSContext context) {
            // "ECHO" is the global name the script uses to reach this module, as in ECHO.CALL in
            // the app.js the test writes.
            super(context, EchoModule.class, "ECHO");
        }

        public void CALL(String json, JSFunction callback) throws Exception {
            // Parses the JSON string the script sent, adds seen: true and passes the object back
            // through the script's callback, so the test can see the full round trip.
            callback.call(null, new JSONObject(json).put("seen", true));
        }
    }

    @Test
    public void addedModuleIsCalledByTheScriptAndItsCallbackAnswers() throws Exception {
        File www = Files.createTempDirectory("www").toFile();
        Files.write(new File(www, "app.js").toPath(), ("function SCREEN(args, done) {"
                + " ECHO.CALL(JSON.stringify({id: args.screenId}), function (v) { done({echo: v}); }); }")
                .getBytes(StandardCharsets.UTF_8));
        // Replaces the default server with one that serves only this temporary folder and repoints
        // backendUrl, so DemoApi fetches the app.js written above; stopBackend later stops this
        // new server.
        server.stop();
        server = new BackendServer(www);
        server.start(0);
        ApiCommand.backendUrl = server.getBaseUrl();

        DemoApi api = new DemoApi();
        // The module is built on the api's own JSContext and added before the request, so ECHO
        // already exists when the script's SCREEN function runs.
        api.addModule(new EchoModule(api.scriptContext.jsContext));
        DemoApi.DemoResponse answer = ask(api, "screenId", "X");
        assertNull(answer.error);
        JSONObject echo = answer.json.getJSONObject("echo");
        assertEquals("X", echo.getString("id"));
        assertTrue(echo.getBoolean("seen"));
    }

    @Test
    public void unknownScreenThrowingScriptAndDownBackendGiveErrors() throws Exception {
        assertNotNull(ask(new DemoApi(), "screenId", "SCREEN.NOPE").error);
        assertNotNull(ask(new PlayerApi(), "id", "track:none").error);

        // The port is kept so the URL below names a server that has just been stopped, which turns
        // the request into a failed connection.
        int port = server.getPort();
        server.stop();
        ApiCommand.backendUrl = "http://127.0.0.1:" + port + "/";
        assertNotNull(ask(new DemoApi(), "screenId", "SCREEN.BROWSER.REQUEST").error);
    }
}
