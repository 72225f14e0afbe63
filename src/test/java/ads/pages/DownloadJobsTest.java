package ads.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaFormat;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.list.DialogListExtKt;
import com.callarel.myplayer.player.playback.exoplayer.download.R567DownloadService;
import com.google.android.exoplayer2.database.ExoDatabaseProvider;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadService;
import com.google.android.exoplayer2.offline.StreamKey;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;
import com.google.android.exoplayer2.util.MimeTypes;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.HashMap;
import java.util.Set;

import ads.pages.model.DownloadCacheManager;
import app.player.download.DownloadUtil;
import live.coconut.Application;

/** GIN's jobs from the screen's script: a download asked for by URL, and the list of downloads. */
@RunWith(RobolectricTestRunner.class)
@Config(application = DataBridgesTest.App.class, qualifiers = "w400dp-h1600dp")
public class DownloadJobsTest extends ScreenHarness {

    private ServiceController<R567DownloadService> service;

    @Before
    public void device() {
        // The device decodes AAC and is online.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("aac.decoder").setCapabilities(
                MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2)).build()).build());
        ConnectivityManager connectivity = (ConnectivityManager) Application.instance.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
    }

    @After
    public void release() {
        if (service != null) service.destroy();
        DownloadUtil util = DownloadUtil.instance;
        if (util != null) {
            if (util.downloadManager != null) util.downloadManager.release();
            if (util.downloadCache != null) ((SimpleCache) util.downloadCache).release();
            if (util.databaseProvider != null) ((ExoDatabaseProvider) util.databaseProvider).close();
        }
        DownloadUtil.instance = null;
        ReflectionHelpers.setStaticField(DownloadCacheManager.class, "instance", null);
        ((HashMap<?, ?>) ReflectionHelpers.getStaticField(DownloadService.class, "downloadManagerHelpers")).clear();
    }

    /** Runs the download service on what was sent to it, until the download with id ends. */
    private Download downloaded(String id) {
        ComponentName downloads = new ComponentName(Application.instance, R567DownloadService.class);
        Intent[] sent = new Intent[1];
        until(() -> (sent[0] = shadowOf(Application.instance).getNextStartedService()) != null && downloads.equals(sent[0].getComponent()));
        service = Robolectric.buildService(R567DownloadService.class, sent[0]).create().startCommand(0, 1);
        DownloadCacheManager tracker = DownloadCacheManager.Companion.getInstance(Application.instance);
        until(() -> tracker.getDownloads().get(id) != null && tracker.getDownloads().get(id).isTerminalState());
        return tracker.getDownloads().get(id);
    }

    private static String title(android.view.View item) {
        return ((TextView) item.findViewById(com.afollestad.materialdialogs.R.id.md_title)).getText().toString();
    }

    @Test
    public void aStreamWithTwoRenditionsAsksForTheQualityAndDownloadsTheChosenOne() throws Exception {
        String url = media.getBaseUrl() + "hls/master.m3u8";
        act("GIN.GET_IT_NOW('song', '" + url + "', 'Song', 'm3u8', 'hls')");
        until(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("Choose the quality:", ((TextView) dialog.findViewById(com.afollestad.materialdialogs.R.id.md_text_title)).getText().toString());
        RecyclerView list = DialogListExtKt.getRecyclerView(dialog);
        until(() -> list.getChildCount() == 2);
        assertEquals("Mono, 0.06 Mbps", title(list.getChildAt(0)));
        assertEquals("Mono, 0.13 Mbps", title(list.getChildAt(1)));
        list.getChildAt(1).performClick();

        Download download = downloaded("song");
        assertEquals(Download.STATE_COMPLETED, download.state);
        assertEquals(MimeTypes.APPLICATION_M3U8, download.request.mimeType);
        // the second rendition of the one audio group of the audio renderer
        assertEquals(Collections.singletonList(new StreamKey(1, 0, 1)), download.request.streamKeys);
        Set<String> cached = DownloadUtil.getInstance(Application.instance).getDownloadCache().getKeys();
        assertTrue(cached.contains(media.getBaseUrl() + "hls/high.m3u8"));
        assertTrue(cached.contains(media.getBaseUrl() + "hls/tone.aac"));
        assertFalse(cached.contains(media.getBaseUrl() + "hls/low.m3u8"));

        // After a restart the tracker is empty: the list is read from the download index.
        ReflectionHelpers.setStaticField(DownloadCacheManager.class, "instance", null);
        act("GIN.GET_THEM_ALL(function (r) { log(r); })");
        JSONObject item = log(1).getJSONArray(0).getJSONObject(0).getJSONArray("items").getJSONObject(0);
        assertEquals("song", item.getString("id"));
        assertEquals(Download.STATE_COMPLETED, item.getInt("state"));
        assertEquals(download.contentLength, item.getLong("contentLength"));
        assertEquals(MimeTypes.APPLICATION_M3U8, item.getString("rqType"));
        assertEquals(url, item.getString("originUrl"));
    }

    @Test
    public void aStreamWithoutAudioOrVideoIsQueuedWholeWithoutAskingAndOtherContentNotAtAll() throws Exception {
        // The helper reads HLS: a plain audio file fails to prepare and nothing is queued.
        act("GIN.GET_IT_NOW('tone', '" + media.getBaseUrl() + "audio/tone.wav', 'Tone', 'wav', 'audio')");
        act("GIN.GET_IT_NOW('subs', '" + media.getBaseUrl() + "hls/subs.m3u8', 'Subs', 'm3u8', 'hls')");
        Download download = downloaded("subs");
        assertEquals(Download.STATE_COMPLETED, download.state);
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(DownloadUtil.getInstance(Application.instance).getDownloadCache().getKeys().contains(media.getBaseUrl() + "hls/subs.vtt"));
        assertNull(DownloadCacheManager.Companion.getInstance(Application.instance).getDownloads().get("tone"));
    }
}
