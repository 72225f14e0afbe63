/*
 * Drives the app's script bridge end to end. Each test opens TangramActivity on SCREEN.JOBS,
 * served from jobs-www by one BackendServer, while a second server serves the media files. The
 * test runs script text the way a tapped cell would, then polls with until(). until() advances the
 * Robolectric main looper and real time together, because the servers, engines and downloads work
 * on other threads. Results are read back through the script's LOG screen, the shadow
 * application's started activities and services, shown dialogs, and the download tracker. Setup
 * fakes an online device that decodes AAC and binds MusicPlayer; teardown releases the download
 * and player singletons so each test starts clean.
 */
package ads.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaFormat;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.list.DialogListExtKt;
import com.callarel.myplayer.player.playback.exoplayer.download.R567DownloadService;
import com.callarel.myplayer.player.service.MusicPlayer;
import com.facebook.ads.NativeAdLayout;
import com.google.android.exoplayer2.database.ExoDatabaseProvider;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadService;
import com.google.android.exoplayer2.offline.StreamKey;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;
import com.media.app.R;
import com.tmall.wireless.tangram.dataparser.concrete.Card;
import com.tmall.wireless.vaf.virtualview.Helper.ImageLoader;

import org.json.JSONArray;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import ads.pages.model.DownloadCacheManager;
import ads.pages.model.provider.AdProvider;
import ads.style.NativeAdLoader;
import ads.style.StyledNativeAdView;
import app.ads.AdManager;
import app.ads.AdManager2;
import app.api.command.DemoApi;
import app.api.command.PlayerApi;
import app.api.request.ApiCommand;
import app.player.controller.PlayerController;
import app.player.download.DownloadUtil;
import app.tangram.loader.TangramHost;
import app.tangram.loader.TangramImageLoader;
import live.coconut.Application;
import live.coconut.TestApplication;
import live.coconut.react567.TangramActivity;
import server.BackendServer;

/**
 * The jobs of GIN, INTERAD and NATIVE and the screen's cells, as a user meets them: the app's
 * TangramActivity shows SCREEN.JOBS of the test script (src/test/resources/jobs-www/app.js) and
 * each job runs as a tapped cell's action runs; the backend stand-in's files are served at media.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class, qualifiers = "w400dp-h1600dp")
public class ScreenJobsTest {

    /**
     * Started once in serve() and shared by all tests; each test only points ApiCommand.backendUrl
     * at script.
     */
    static BackendServer script;
    static BackendServer media;
    /**
     * Kept so close() can stop polling and destroy the same service the activity bound.
     */
    ServiceController<MusicPlayer> player;
    /**
     * Null unless downloaded() ran, so close() destroys it only then.
     */
    ServiceController<R567DownloadService> downloads;
    TangramActivity activity;
    TangramHost host;

    @BeforeClass
    public static void serve() throws Exception {
        // The served root is the classpath directory holding app.js, so files beside it, such as
        // img.png, are served too.
        script = new BackendServer(new File(ScreenJobsTest.class.getResource("/jobs-www/app.js").toURI()).getParentFile());
        script.start(0);
        // Serves the hls/ and audio/ paths the download tests ask for.
        media = BackendServer.withDefaultRoot();
        media.start(0);
    }

    @AfterClass
    public static void stopServing() {
        script.stop();
        media.stop();
    }

    /** A device that is online and decodes AAC opens the screen; the system binds the player service. */
    @Before
    public void openScreen() {
        // Adds a decoder for audio/mp4a-latm, 44100 Hz, two channels, so code that checks the
        // codec list finds AAC decodable.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("aac").setCapabilities(MediaCodecInfoBuilder
                .CodecCapabilitiesBuilder.newBuilder().setMediaFormat(MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2)).build()).build());
        ConnectivityManager connectivity = (ConnectivityManager) Application.instance.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        // Both INTERNET and VALIDATED are set on the active network, so connectivity checks see
        // the device as online.
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        ApiCommand.backendUrl = script.getBaseUrl();
        // The service is created before binding, so its binder exists for the registration below.
        player = Robolectric.buildService(MusicPlayer.class).create();
        // Any bindService for this intent now gets this instance's binder, so the activity and
        // close() work on the same player.
        shadowOf(Application.instance).setComponentNameAndServiceForBindServiceForIntent(new Intent(Application.instance, MusicPlayer.class),
                new ComponentName(Application.instance, MusicPlayer.class), player.get().onBind(null));
        // setup() takes the activity through create, start and resume; the id extra selects the
        // screen function.
        activity = Robolectric.buildActivity(TangramActivity.class,
                new Intent(Application.instance, TangramActivity.class).putExtra("id", "SCREEN.JOBS")).setup().get();
        host = activity.tangramManager;
        // SCREEN.JOBS has five cells, at positions 0 to 4 as cell() reads them: the input, two ad
        // cells and two images.
        until(() -> activity.recyclerView.getChildCount() == 5);
    }

    /** Process-wide singletons go, as in a new process. */
    @After
    public void close() {
        // The service goes first, while the manager it uses still exists.
        if (downloads != null) downloads.destroy();
        DownloadUtil util = DownloadUtil.instance;
        if (util != null && util.downloadManager != null) {
            // The manager is released before the cache and the database it writes to. SimpleCache
            // locks its folder, so an unreleased cache would make the next test's cache on the
            // same folder fail.
            util.downloadManager.release();
            ((SimpleCache) util.downloadCache).release();
            ((ExoDatabaseProvider) util.databaseProvider).close();
        }
        DownloadUtil.instance = null;
        // Set through reflection so the next getInstance builds an empty tracker.
        ReflectionHelpers.setStaticField(DownloadCacheManager.class, "instance", null);
        ((HashMap<?, ?>) ReflectionHelpers.getStaticField(DownloadService.class, "downloadManagerHelpers")).clear();
        // Polling stops first so no progress task runs against a destroyed service.
        player.get().getProgressTracker().stopPolling();
        player.destroy();
        // The controller singleton would otherwise hold this test's destroyed player into the next
        // test.
        PlayerController.InstanceHolder.instance.player = null;
        ApiCommand.backendUrl = null;
    }

    /** Runs the main looper, its clock and the other threads on until done holds. */
    static void until(BooleanSupplier done) {
        // The deadline is 20 s of real time. Each pass advances the shadow clock 10 ms and sleeps
        // 5 ms so other threads can progress. When until is nested, as in log(), each level keeps
        // its own deadline.
        long end = System.nanoTime() + 20_000_000_000L;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.nanoTime() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of being swallowed.
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Runs the same loop for about one second of real time. It is used before checking that
     * something did not happen, which until cannot wait for.
     */
    static void settle() {
        long end = System.nanoTime() + 1_000_000_000L;
        until(() -> System.nanoTime() > end);
    }

    /** Runs action in the screen's script, as a tapped cell does. */
    void act(String action) {
        host.dispatchAction(action);
    }

    /** The script's log (its log(...) calls and the ids it was sent to) once it has count entries. */
    JSONArray log(int count) {
        AtomicReference<JSONArray> log = new AtomicReference<>();
        until(() -> {
            AtomicReference<JSONArray> now = new AtomicReference<>();
            // A reply without a log array leaves now null, so the inner until waits to its
            // timeout.
            host.getScreenEngine().request(Collections.singletonMap("screenId", "LOG"), r -> now.set(r.json.optJSONArray("log")));
            until(() -> now.get() != null);
            log.set(now.get());
            // count is a minimum: the returned array can hold more entries, and tests that compare
            // the whole text then fail.
            return now.get().length() >= count;
        });
        return log.get();
    }

    /** The first text under view, depth first. */
    static String text(View view) {
        // EditText is a TextView, so an input cell's current text is found too.
        if (view instanceof TextView) return ((TextView) view).getText().toString();
        // The loop condition rechecks instanceof, so a leaf that is not a ViewGroup ends at once
        // with null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String text = text(((ViewGroup) view).getChildAt(i));
            if (text != null) return text;
        }
        return null;
    }

    /** The native view of the cell at position on the screen. */
    View cell(int position) {
        // Each RecyclerView child wraps the cell's own view as its first child. Only laid-out
        // children exist, which is why the screen is 1600dp tall: all five cells fit.
        return ((ViewGroup) activity.recyclerView.getChildAt(position)).getChildAt(0);
    }

    Intent startedActivity() {
        // peek waits without consuming; get then removes the intent, so the next call sees the
        // next start.
        until(() -> shadowOf(Application.instance).peekNextStartedActivity() != null);
        return shadowOf(Application.instance).getNextStartedActivity();
    }

    /** Runs the download service on what was sent to it, until the download with id ends. */
    Download downloaded(String id) {
        ComponentName service = new ComponentName(Application.instance, R567DownloadService.class);
        Intent[] sent = new Intent[1];
        // getNextStartedService consumes each intent, so starts of other services are skipped
        // until one targets R567DownloadService.
        until(() -> (sent[0] = shadowOf(Application.instance).getNextStartedService()) != null && service.equals(sent[0].getComponent()));
        // Robolectric does not run started services by itself. The test creates this one with the
        // captured intent and delivers a start with flags 0 and start id 1.
        downloads = Robolectric.buildService(R567DownloadService.class, sent[0]).create().startCommand(0, 1);
        DownloadCacheManager tracker = DownloadCacheManager.Companion.getInstance(Application.instance);
        // Waits for a terminal state, completed or failed, not just for the entry to appear.
        until(() -> tracker.getDownloads().get(id) != null && tracker.getDownloads().get(id).isTerminalState());
        return tracker.getDownloads().get(id);
    }

    @Test
    public void aStreamWithTwoRenditionsAsksForTheQualityAndDownloadsTheChosenOne() throws Exception {
        String url = media.getBaseUrl() + "hls/master.m3u8";
        // The arguments are id, URL, title, extension and type as the script's GIN API takes them.
        act("GIN.GET_IT_NOW('song', '" + url + "', 'Song', 'm3u8', 'hls')");
        until(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("Choose the quality:", text(dialog.findViewById(com.afollestad.materialdialogs.R.id.md_text_title)));
        RecyclerView list = DialogListExtKt.getRecyclerView(dialog);
        until(() -> list.getChildCount() == 2);
        for (int i = 0; i < 2; i++) {
            // The renditions are listed in the order of their bitrates, so clicking child 1 picks
            // the 0.13 Mbps one.
            assertEquals(i == 0 ? "Mono, 0.06 Mbps" : "Mono, 0.13 Mbps", text(list.getChildAt(i).findViewById(com.afollestad.materialdialogs.R.id.md_title)));
        }
        list.getChildAt(1).performClick();

        Download download = downloaded("song");
        assertEquals(Download.STATE_COMPLETED, download.state);
        // the second rendition of the one track group of the audio renderer
        assertEquals(Collections.singletonList(new StreamKey(1, 0, 1)), download.request.streamKeys);
        Set<String> cached = DownloadUtil.getInstance(Application.instance).getDownloadCache().getKeys();
        // The chosen playlist and its segment are cached and the other playlist is not, so only
        // the chosen rendition was fetched.
        assertTrue(cached.contains(media.getBaseUrl() + "hls/high.m3u8") && cached.contains(media.getBaseUrl() + "hls/tone.aac"));
        assertFalse(cached.contains(media.getBaseUrl() + "hls/low.m3u8"));

        // After a restart the tracker is empty: the list is read from the download index.
        ReflectionHelpers.setStaticField(DownloadCacheManager.class, "instance", null);
        // Only the tracker is dropped; DownloadUtil and its index stay, so GET_THEM_ALL must read
        // the list back from the index.
        act("GIN.GET_THEM_ALL(function (r) { log(r); })");
        // State 3 is ExoPlayer's Download.STATE_COMPLETED. The replace undoes org.json's escaping
        // of "/" as "\/" in the URL.
        assertEquals("[[{\"items\":[{\"id\":\"song\",\"state\":3,\"contentLength\":" + download.contentLength
                + ",\"rqType\":\"application/x-mpegURL\",\"originUrl\":\"" + url + "\"}]}]]", log(1).toString().replace("\\/", "/"));
    }

    @Test
    public void aStreamWithoutAudioOrVideoIsQueuedWholeWithoutAskingAndOtherContentNotAtAll() throws Exception {
        // The helper reads HLS: a plain audio file fails to prepare and nothing is queued.
        act("GIN.GET_IT_NOW('tone', '" + media.getBaseUrl() + "audio/tone.wav', 'Tone', 'wav', 'audio')");
        act("GIN.GET_IT_NOW('subs', '" + media.getBaseUrl() + "hls/subs.m3u8', 'Subs', 'm3u8', 'hls')");
        // downloaded() waits for the subs download alone; the wav request never sends anything to
        // the service.
        assertEquals(Download.STATE_COMPLETED, downloaded("subs").state);
        // No dialog appears: with no audio or video to choose, nothing is asked.
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(DownloadUtil.getInstance(Application.instance).getDownloadCache().getKeys().contains(media.getBaseUrl() + "hls/subs.vtt"));
        assertNull(DownloadCacheManager.Companion.getInstance(Application.instance).getDownloads().get("tone"));
    }

    @Test
    public void billingAnswersUnpaidThroughFailActionsAndCodes() throws Exception {
        act("NATIVE.PURCHASE('premium', 'PAID', 'UNPAID'); NATIVE.SUBSCRIBE('monthly', 'SUBSCRIBED', 'UNSUBSCRIBED');"
                + "NATIVE.CONSUMEPURCHASE('premium', 'CONSUMED', 'UNCONSUMED'); NATIVE.IS_SUBSCRIBED('monthly', 'YES', 'NO');"
                + "NATIVE.PURCHASE(null, 'PAID', 'NO.PRODUCT'); log(NATIVE.GET_PURCHASE_DETAILS(null),"
                + "NATIVE.GET_SUBSCRIBE_DETAILS(null), NATIVE.GET_SUBSCRIBE_DETAILS('monthly'), NATIVE.GET_PURCHASE_DETAILS('premium'))");
        // Each entry holds the arguments of one log call, and a failed call appears as ["screen",
        // action]. The log(...) call returns at once, so its entry is first; the failure actions
        // follow in the order the calls were made.
        assertEquals("[[{\"code\":-2},{\"code\":-2},{\"code\":-1},null],[\"screen\",\"UNPAID\"],[\"screen\",\"UNSUBSCRIBED\"],"
                + "[\"screen\",\"UNCONSUMED\"],[\"screen\",\"NO\"],[\"screen\",\"NO.PRODUCT\"]]", log(6).toString());
        // The purchase and the subscription each showed the hud while they started.
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        for (Dialog hud : ShadowDialog.getShownDialogs()) {
            assertEquals("Please wait", text(hud.findViewById(android.R.id.content)));
            // Both huds were dismissed once their calls answered.
            assertFalse(hud.isShowing());
        }
    }

    @Test
    public void shareOffersTheAppsWithTheExtrasOrOpensTheNoAppScreen() throws Exception {
        String share = "NATIVE.SHARE({title: 'Send', extras: {'android.intent.extra.TEXT': 'Hi', n: 3, tags: ['a', 'b']}, noappfound: 'NOAPP'})";
        act(share);
        assertEquals("[[\"screen\",\"NOAPP\"]]", log(1).toString());
        // With no activity for the share, the noappfound action runs and nothing is started.
        assertNull(shadowOf(Application.instance).getNextStartedActivity());

        ComponentName mailer = new ComponentName("mail.app", "mail.app.Send");
        IntentFilter sends = new IntentFilter(Intent.ACTION_SEND);
        sends.addCategory(Intent.CATEGORY_DEFAULT);
        sends.addDataType("text/plain");
        shadowOf(Application.instance.getPackageManager()).addActivityIfNotPresent(mailer);
        // Registers an activity for ACTION_SEND of text/plain in the default category, so the
        // share resolves and a chooser starts.
        shadowOf(Application.instance.getPackageManager()).addIntentFilterForActivity(mailer, sends);
        act(share);
        Intent chooser = startedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Send", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The extras keep their kinds: a string, the int 3 and a string array.
        assertEquals(Intent.ACTION_SEND + " text/plain Hi 3 [a, b]", sent.getAction() + " " + sent.getType() + " "
                + sent.getStringExtra(Intent.EXTRA_TEXT) + " " + sent.getIntExtra("n", 0) + " " + Arrays.toString(sent.getStringArrayExtra("tags")));
    }

    @Test
    public void openUrlViewsIt() {
        act("NATIVE.OPEN_URL('https://example.com/a')");
        Intent view = startedActivity();
        assertEquals(Intent.ACTION_VIEW + " https://example.com/a", view.getAction() + " " + view.getDataString());
    }

    @Test
    public void hideKeyboardHidesIt() {
        InputMethodManager keyboard = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        keyboard.showSoftInput(activity.recyclerView, 0);
        act("NATIVE.HIDE_KEYBOARD()");
        until(() -> !shadowOf(keyboard).isSoftInputVisible());
        // Only the state bits of softInputMode are compared, so other flags in the mode do not
        // matter.
        assertEquals(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN,
                activity.getWindow().getAttributes().softInputMode & WindowManager.LayoutParams.SOFT_INPUT_MASK_STATE);
    }

    @Test
    public void progressHudShowsItsTitleUntilHidden() {
        act("NATIVE.SHOW_PROGESS_HUD(true, 'Loading')");
        until(() -> ShadowDialog.getLatestDialog() != null);
        Dialog hud = ShadowDialog.getLatestDialog();
        assertEquals("Loading", text(hud.findViewById(android.R.id.content)));
        act("NATIVE.SHOW_PROGESS_HUD(false, null)");
        // The second call hides the same dialog the first call showed.
        until(() -> !hud.isShowing());
    }

    @Test
    public void dataIsOneObjectSharedByTheScreenAndPlayerScripts() throws Exception {
        act("NATIVE.DATA().liked = 3");
        // The player's script reads it and changes it (TRACK in the test script); the screen's sees that.
        PlayerApi.PlayerResponse[] answer = new PlayerApi.PlayerResponse[1];
        // The card engine runs the player's script; its DATA answer carries the value it read in
        // url.
        host.getCardEngine().request(Collections.singletonMap("id", "DATA"), r -> answer[0] = r);
        until(() -> answer[0] != null);
        assertEquals("3", answer[0].url);
        act("log(NATIVE.DATA().liked, NATIVE.DATA().played)");
        // liked 4 and played true are the player script's changes, which the screen script sees in
        // the same object.
        assertEquals("[[4,true]]", log(1).toString());
    }

    @Test
    public void typingFillsTheBoundCardAndEnterSendsTheText() throws Exception {
        EditText input = (EditText) cell(0);
        input.setText("abc");
        // Read without waiting, so the card's text is updated at once on the main thread.
        assertEquals("abc", host.engine.findCardById("search").extras.get("text").toString());
        assertEquals("[[\"changed\",\"abc\"]]", log(1).toString());
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // The second entry; the first is the change logged above.
        assertEquals("[\"enter\",\"abc\"]", log(2).getJSONArray(1).toString());
        // bound again, the cell sends each change once
        host.engine.refresh();
        settle();
        ((EditText) cell(0)).setText("abcd");
        settle();
        JSONArray all = log(3);
        int sent = 0;
        for (int i = 0; i < all.length(); i++) if (all.getJSONArray(i).toString().equals("[\"changed\",\"abcd\"]")) sent++;
        // Exactly one entry: a rebound cell that kept its old listener as well would log the
        // change twice.
        assertEquals(1, sent);
    }

    @Test
    public void adCellsFillTheirLayoutsOnceWithNativeAds() {
        StyledNativeAdView google = (StyledNativeAdView) cell(1);
        NativeAdLayout facebook = (NativeAdLayout) cell(2);
        // The Facebook ad is found by its layout in loadedAds; the Google ad is found through the
        // view's own reference.
        until(() -> google.nativeAdRef != null && NativeAdLoader.loadedAds.get(facebook) != null);
        assertEquals("Test ad", text(google.findViewById(R.id.primary)));
        assertNotNull(google.findViewById(R.id.media_view)); // the "medium" template
        assertEquals("Test ad", text(facebook.findViewById(R.id.native_ad_title)));
        Object googleAd = google.nativeAdRef.get();
        Object facebookAd = NativeAdLoader.loadedAds.get(facebook);
        // Drawn again, the cells are bound again and keep the ads they show.
        host.engine.refresh();
        settle();
        // Compared by identity: a rebound cell must keep the same ad objects, not load new ones.
        assertSame(googleAd, google.nativeAdRef.get());
        assertSame(facebookAd, NativeAdLoader.loadedAds.get(facebook));
    }

    @Test
    public void imagesLoadFromTheirUrlOrDecodeFromBase64() {
        ImageView fromUrl = (ImageView) cell(3);
        until(() -> fromUrl.getDrawable() != null);
        // Only the URL image is waited for; the base64 cell is expected to hold its bitmap by
        // then.
        for (ImageView image : new ImageView[]{fromUrl, (ImageView) cell(4)}) {
            Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
            // Both sources must yield the same pixel value at (1, 1).
            assertEquals(0xFF2080E0, bitmap.getPixel(1, 1));
        }
        // a view's bitmap (its background) reaches the listener; a broken link is tried twice, then no more
        List<Object> got = new ArrayList<>();
        ImageLoader.Listener listener = new ImageLoader.Listener() {
            public void onImageLoadSuccess(Bitmap bitmap) { got.add(bitmap.getPixel(1, 1)); }
            public void onImageLoadSuccess(Drawable drawable) { }
            public void onImageLoadFailed() { got.add("failed"); }
        };
        new TangramImageLoader().getBitmap(script.getBaseUrl() + "img.png", 48, 48, listener);
        new TangramImageLoader().getBitmap(script.getBaseUrl() + "none.png", 48, 48, listener);
        // Three results are one success and two failures; the settle and the recheck show that no
        // third attempt follows.
        until(() -> got.size() == 3);
        settle();
        assertEquals(3, got.size());
        assertTrue(got.contains(0xFF2080E0));
        assertEquals(2, Collections.frequency(got, "failed"));
    }

    @Test
    public void cardsWhoseLoadFailsStopLoading() {
        TangramActivity failing = Robolectric.buildActivity(TangramActivity.class,
                new Intent(Application.instance, TangramActivity.class).putExtra("id", "SCREEN.FAILING")).setup().get();
        until(() -> failing.engine.getGroupBasicAdapter().getGroups().size() == 3);
        for (Card card : failing.engine.getGroupBasicAdapter().getGroups().subList(1, 3)) {
            // loaded true with loading false means the card's loader stopped instead of retrying.
            until(() -> card.loaded && !card.loading);
        }
    }

    @Test
    public void bothScriptEnginesMoveToANewWorkerThread() {
        PlayerApi cards = host.getCardEngine();
        DemoApi screens = host.getScreenEngine();
        // The host's getters are read again after the restart and must return new engine objects
        // for both.
        Application.instance.restartWorkerThread();
        assertNotSame(screens, host.getScreenEngine());
        assertNotSame(cards, host.getCardEngine());
    }

    @Test
    public void interstitialsLoadAndShowPerUnitAndNotAgainWithinItsInterval() throws Exception {
        act("INTERAD.DO_INIT(BACKEND_URL + 'ads.json')");
        AdManager ads = AdManager.getInstance(activity);
        until(() -> ads.getAdNetworkManagers().get("main") != null);
        AdManager2 unit = ads.getAdNetworkManagers().get("main");
        // Its first network (AdMob, without an ad unit) fails to load, its second loads.
        AdProvider network = unit.getMAdNets().get(1);
        BooleanSupplier loading = () -> unit.getMAdNets().stream().anyMatch(n -> n.isLoaded() || n.isReady());
        // No unit named other exists, so neither call loads any of main's networks.
        act("INTERAD.LOAD('other'); INTERAD.SHOW('other')");
        settle();
        assertFalse(loading.getAsBoolean());

        act("INTERAD.LOAD('main')");
        until(network::isReady);
        act("INTERAD.SHOW('main')");
        // One task at a time, up to the show: it shows the ready ad and arms the show timeout.
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // The main looper runs one task at a time, for up to 2000 passes of 5 ms, and stops once
        // the show has taken the ready ad. until() would run every pending task at once, and the
        // shown report would clear the timeout before it could be checked.
        for (int i = 0; i < 2000 && network.isReady(); i++) {
            Thread.sleep(5);
            if (!main.isIdle()) main.runOneTask();
        }
        assertNotNull(unit.getShowTimeoutHandler());
        // The ad reports that it is shown, which ends the timeout.
        until(() -> unit.getLastShownAt() > 0);
        assertNull(unit.getShowTimeoutHandler());

        // The unit's interval is 3 s of the wall clock, counted in whole seconds from the show's
        // second: a load right after the show loads nothing, one after the interval loads.
        act("INTERAD.LOAD('main')");
        settle();
        assertFalse(loading.getAsBoolean());
        // lastShownAt is in seconds. A show at second 100 lets loading resume at 103000 ms on the
        // wall clock.
        until(() -> System.currentTimeMillis() >= (unit.getLastShownAt() + 3) * 1000);
        act("INTERAD.LOAD('main')");
        until(network::isReady);
    }
}
