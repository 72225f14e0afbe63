/*
 * Tests the download pipeline end to end under Robolectric, with a local BackendServer serving
 * audio files. Each test queues a DownloadRequest with DownloadService.sendAddDownload and builds
 * the started service by hand from the captured intent. It then polls the DownloadCacheManager
 * tracker until the download ends, and checks the outcome in the DownloadUtil cache, the posted
 * notifications or the download index. setUp reports a validated internet connection. tearDown
 * releases the manager, cache and database and clears the static singletons, so every test builds
 * them fresh from the same directories.
 */
package app.player.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;

import ads.pages.model.DownloadCacheManager;
import com.callarel.myplayer.player.playback.exoplayer.download.R567DownloadService;
import com.google.android.exoplayer2.database.ExoDatabaseProvider;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadRequest;
import com.google.android.exoplayer2.offline.DownloadService;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;
import com.google.android.exoplayer2.util.Util;
import com.media.app.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;

import server.BackendServer;

/** The download jobs, run through R567DownloadService on audio served from the loopback. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DownloadServiceTest {

    private Application app;
    private BackendServer server;
    private ServiceController<R567DownloadService> service;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // The default root holds the audio files the tests fetch; getRoot later gives their
        // on-disk sizes and bytes to compare against.
        server = BackendServer.withDefaultRoot();
        // Port 0 lets the system pick a free port, and getBaseUrl carries whichever port was
        // chosen, so tests never hard-code one.
        server.start(0);
        // The device is online: its active network has validated internet access.
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A new ShadowNetworkCapabilities instance starts with no capabilities, so both INTERNET
        // and VALIDATED must be added for the network to count as usable.
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // Attaching the capabilities to the active network is what
        // getNetworkCapabilities(getActiveNetwork()) will then return to the download code.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
    }

    @After
    public void tearDown() {
        // Stays null in tests that never call download, such as the action file test.
        if (service != null) service.destroy();
        server.stop();
        DownloadUtil util = DownloadUtil.instance;
        if (util != null) {
            // The manager uses the cache and the database, so it is released before them.
            if (util.downloadManager != null) util.downloadManager.release();
            // A SimpleCache holds a lock on its directory until released, and the next test's
            // DownloadUtil would be refused the same directory without this.
            if (util.downloadCache != null) ((SimpleCache) util.downloadCache).release();
            if (util.databaseProvider != null) ((ExoDatabaseProvider) util.databaseProvider).close();
        }
        // Process-wide singletons: each test starts from a fresh process state.
        DownloadUtil.instance = null;
        // Both fields are private statics reached by reflection. DownloadService keeps its manager
        // helpers in a static map keyed by service class, and emptying it stops the next test's
        // service from reusing a helper tied to the manager released above.
        ReflectionHelpers.setStaticField(DownloadCacheManager.class, "instance", null);
        ((HashMap<?, ?>) ReflectionHelpers.getStaticField(DownloadService.class, "downloadManagerHelpers")).clear();
    }

    /** Sends the request to the service as the app does and waits until the tracker sees it end. */
    private Download download(String id, String url) throws InterruptedException {
        // The tracker is created before the request is sent, so it is listening when the manager
        // reports the download.
        DownloadCacheManager tracker = DownloadCacheManager.Companion.getInstance(app);
        DownloadRequest request = new DownloadRequest.Builder(id, Uri.parse(url)).build();
        // Passing false sends a plain startService rather than a foreground start; Robolectric
        // only records the intent and does not run the service.
        DownloadService.sendAddDownload(app, R567DownloadService.class, request, false);
        // The recorded intent carries the add action and the request, so the service built from it
        // sees exactly what the app would send.
        Intent started = shadowOf(app).getNextStartedService();
        // create sets up the DownloadManager through the service, and startCommand with flags 0
        // and start id 1 hands it the request.
        service = Robolectric.buildService(R567DownloadService.class, started).create().startCommand(0, 1);
        // 600 rounds of 50 ms give the transfer about 30 seconds before the test fails.
        for (int i = 0; i < 600; i++) {
            // The manager reports state changes on the main looper, which Robolectric runs only
            // when idled; the transfer itself runs on other threads, hence the sleep.
            shadowOf(Looper.getMainLooper()).idle();
            Download download = tracker.getDownloads().get(id);
            // A terminal state is either completed or failed, so the loop returns both outcomes
            // and leaves the checking to the caller.
            if (download != null && download.isTerminalState()) return download;
            Thread.sleep(50);
        }
        throw new AssertionError("download " + id + " did not end");
    }

    /**
     * Reads the last notification posted under this id. In these tests both the completed and the
     * failed notice land under id 2, and nothing lands under id 3.
     */
    private Notification notification(int id) {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    @Test
    public void downloadsIntoTheCacheAndPostsCompleted() throws Exception {
        Download download = download("tone", server.getBaseUrl() + "audio/tone.wav");

        assertEquals(Download.STATE_COMPLETED, download.state);
        // The content length must equal the file's size on disk, so the full body was received and
        // counted.
        assertEquals(new File(server.getRoot(), "audio/tone.wav").length(), download.contentLength);
        // getCachedBytes from offset 0 across the whole length counts only contiguous cached
        // bytes, so equality means every byte sits in the cache under the URI's string key.
        assertEquals(download.contentLength, DownloadUtil.getInstance(app).getDownloadCache()
                .getCachedBytes(download.request.uri.toString(), 0, download.contentLength));
        Notification done = notification(2);
        assertNotNull(done);
        assertEquals(app.getString(R.string.exo_download_completed), shadowOf(done).getContentTitle());
        assertNull(notification(3));
    }

    @Test
    public void failingUrlEndsFailedWithFailedNotification() throws Exception {
        // No file exists at this path under the server root, so the transfer cannot complete.
        Download download = download("missing", server.getBaseUrl() + "audio/missing.wav");

        assertEquals(Download.STATE_FAILED, download.state);
        assertEquals(app.getString(R.string.exo_download_failed), shadowOf(notification(2)).getContentTitle());
    }

    @Test
    public void dataSourceFactoryReadsDownloadBackFromCache() throws Exception {
        String url = server.getBaseUrl() + "audio/tone.wav";
        download("tone", url);
        // With the server stopped, any read below must be served from the cache; a network read
        // would fail.
        server.stop();

        // The factory's data sources consult the download cache first, which is what lets the read
        // succeed offline.
        DataSource source = DownloadUtil.getInstance(app).buildDataSourceFactory().createDataSource();
        source.open(new DataSpec(Uri.parse(url)));
        byte[] read = Util.readToEnd(source);
        source.close();

        // Byte-for-byte equality with the source file shows the cached copy is complete and
        // unaltered.
        assertArrayEquals(Files.readAllBytes(new File(server.getRoot(), "audio/tone.wav").toPath()), read);
    }

    @Test
    public void managerBuiltOnceUpgradingActionFilesAndLoggingABadOne() throws Exception {
        // getInstance only creates DownloadUtil here, so the action files can be written before
        // initDownloadManager reads them.
        DownloadUtil util = DownloadUtil.getInstance(app);
        try (DataOutputStream out = new DataOutputStream(
                new FileOutputStream(new File(util.getDownloadDirectory(), "actions")))) {
            out.writeInt(99); // a version no reader knows
        }
        // One serialized progressive request: file version, action count, type, type version 3,
        // URI, remove flag, data length, stream key count and custom cache key flag. Since type
        // version 3 the final string is the download id, which is why the index is later queried
        // for "legacy".
        File tracked = new File(util.getDownloadDirectory(), "tracked_actions");
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(tracked))) {
            out.writeInt(0); // action file version
            out.writeInt(1); // one action: progressive, version 3
            out.writeUTF("progressive");
            out.writeInt(3);
            // The URI is never fetched, because upgraded legacy actions enter the index already
            // completed, as asserted below.
            out.writeUTF(server.getBaseUrl() + "audio/tone.wav");
            out.writeBoolean(false); // not a remove action
            out.writeInt(0); // no data
            out.writeInt(0); // no stream keys
            out.writeBoolean(false); // no custom cache key
            out.writeUTF("legacy");
        }
        // Clearing the log first means the assertion below sees only what initDownloadManager
        // writes.
        ShadowLog.clear();

        util.initDownloadManager();
        com.google.android.exoplayer2.offline.DownloadManager manager = util.downloadManager;
        // A second call must keep the existing manager, so it cannot re-read the action files or
        // build a second cache.
        util.initDownloadManager();

        assertSame(manager, util.downloadManager);
        assertSame(util, DownloadUtil.getInstance(app));
        Download upgraded = manager.getDownloadIndex().getDownload("legacy");
        // The legacy request arrives in the index already completed, with no download performed.
        assertEquals(Download.STATE_COMPLETED, upgraded.state);
        // The upgraded file is deleted, so a later start cannot import it twice.
        assertFalse(tracked.exists());
        // The unreadable file is logged under this tag and then skipped, and the readable one is
        // still imported, so one bad file does not block the other.
        assertTrue(ShadowLog.getLogsForTag("DemoApplication").stream()
                .anyMatch(l -> l.msg.startsWith("Failed to upgrade action file: actions")));
    }
}
