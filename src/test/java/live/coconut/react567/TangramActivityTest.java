/*
 * Runs TangramActivity screens under Robolectric against a local BackendServer and checks what a
 * user would see: the card list, started activities, dialogs, toasts and the shared
 * PlayerController's state. Before each test, start() points ApiCommand.backendUrl at the server,
 * clears the controller's player and registers one created MusicPlayer so that binds to it get its
 * binder; stop() takes that service down again. Loading and playback run off the main thread, so
 * every check goes through waitFor, which advances the paused main looper while real time passes.
 * The helpers cards, open and tap read and work the list through Tangram's GroupBasicAdapter.
 */
package live.coconut.react567;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.afollestad.materialdialogs.MaterialDialog;
import com.callarel.myplayer.player.service.MusicPlayer;
import com.tmall.wireless.tangram.core.adapter.BinderViewHolder;
import com.tmall.wireless.tangram.core.adapter.GroupBasicAdapter;
import com.tmall.wireless.tangram.dataparser.concrete.Card;
import com.tmall.wireless.tangram.structure.BaseCell;

import org.greenrobot.eventbus.EventBus;
import live.coconut.TestApplication;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.api.request.ApiCommand;
import com.callarel.myplayer.player.model.MediaModel;
import org.json.JSONObject;
import app.player.controller.PlayerController;
import app.player.core.media.event.PlaybackStateChanged;
import live.coconut.player.playerview.MusicPlayerViewActivity;
import live.coconut.sleeptimer.ui.SleepTimerActivity;
import server.BackendServer;

/** The stand-in backend's screens (stubs/server/www/app.js), driven as a user drives them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class TangramActivityTest {


    /**
     * One instance shared by every test in the run, which is why both start and stop set its
     * player back to null.
     */
    final PlayerController controller = PlayerController.InstanceHolder.instance;
    ServiceController<MusicPlayer> service;

    /** The backend stand-in, and the playback service that the screens bind. */
    @Before
    public void start() throws Exception {
        // Port 0 asks the system for any free port, and the number start returns is put into the
        // URL; this must happen before any screen is built so that its first request already goes
        // to this server.
        ApiCommand.backendUrl = "http://127.0.0.1:" + BackendServer.withDefaultRoot().start(0) + "/";
        Application app = RuntimeEnvironment.getApplication();
        // Cleared before the service is created, so a wait on controller.player != null only
        // passes once this test's screen has bound the new service.
        controller.player = null;
        service = Robolectric.buildService(MusicPlayer.class).create();
        // From here on, a bindService for MusicPlayer's component is answered with the binder of
        // this one created instance, so the screens and the test drive the same service object.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MusicPlayer.class), service.get().onBind(null));
    }

    @After
    public void stop() {
        // Polling is stopped before destroy so the progress tracker does not carry on into the
        // next test.
        service.get().getProgressTracker().stopPolling();
        service.destroy();
        controller.player = null;
    }

    /** Runs the main looper's clock in small steps, giving the worker and ExoPlayer time, until done. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 2000 rounds of 10 ms each on both the looper clock and the wall clock, so a wait
        // gives up after about 20 s.
        for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) {
            // With Robolectric's paused main looper, idleFor runs only the main-thread tasks due
            // within those 10 ms; the real sleep that follows lets the background threads move on.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        // Checked once more after the loop so that a condition that never came true fails the test
        // here and does not return silently.
        assertTrue(done.getAsBoolean());
    }

    /** Each card as "id: title title ...". */
    static List<String> cards(RecyclerView list) {
        List<String> ids = new ArrayList<>();
        // The cast holds because the screen's list is filled by Tangram's GroupBasicAdapter, whose
        // groups are the cards in display order.
        for (Card card : ((GroupBasicAdapter<Card, BaseCell>) list.getAdapter()).getGroups()) {
            StringBuilder b = new StringBuilder(card.id + ":");
            // For example, a card with id browser-tracks and two cells titled Tone One and Tone
            // Two becomes "browser-tracks: Tone One Tone Two".
            for (BaseCell cell : card.getCells()) b.append(' ').append(cell.optStringParam("title"));
            ids.add(b.toString());
        }
        return ids;
    }

    /** Opens the screen as the launcher (id null) or a screen does, and waits for its cards. */
    static TangramActivity open(Intent intent) throws InterruptedException {
        // setup() takes the activity through create, start and resume. The cards come back from
        // the backend later, so this waits until the list is no longer empty.
        TangramActivity a = Robolectric.buildActivity(TangramActivity.class, intent).setup().get();
        waitFor(() -> !cards(a.recyclerView).isEmpty());
        return a;
    }

    /**
     * The id goes in as the "id" extra; callers pass a null id with a (String) cast, which picks
     * this overload over open(Intent) and opens the launcher's screen.
     */
    static TangramActivity open(String id) throws InterruptedException {
        return open(new Intent(RuntimeEnvironment.getApplication(), TangramActivity.class).putExtra("id", id));
    }

    /** Scrolls to the cell titled title and taps it. */
    static void tap(RecyclerView list, String title) throws InterruptedException {
        GroupBasicAdapter<Card, BaseCell> adapter = (GroupBasicAdapter<Card, BaseCell>) list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // There is no break, so if two cells share a title, the last one is scrolled to;
            // scrolling gives the cell a laid-out child view that can be touched.
            if (title.equals(adapter.getItemByPosition(i).optStringParam("title"))) list.scrollToPosition(i);
        }
        // Lets the layout from scrollToPosition run, so the child views below are the ones now on
        // screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        for (int i = 0; i < list.getChildCount(); i++) {
            View v = list.getChildAt(i);
            // Children are matched by the cell bound to their holder rather than by adapter
            // position, because the list's children are only the rows currently laid out.
            if (title.equals(((BaseCell) ((BinderViewHolder<?, ?>) list.getChildViewHolder(v)).data).optStringParam("title"))) {
                long t = SystemClock.uptimeMillis();
                // A down and an up at the view's centre, 50 ms apart, go through the view's own
                // touch handling as a finger would, rather than calling a click method directly.
                v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, v.getWidth() / 2f, v.getHeight() / 2f, 0));
                v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, v.getWidth() / 2f, v.getHeight() / 2f, 0));
                return;
            }
        }
        // When no visible row carries the title, the failure lists every card's titles to show
        // what was on screen.
        throw new AssertionError("no cell " + title + " in " + cards(list));
    }

    boolean on(String title) {
        // False while nothing is loaded, so it can be polled from the moment playback is asked
        // for.
        return controller.getCurrentMedia() != null && title.equals(controller.getCurrentMedia().title);
    }

    @Test
    public void startsWithTheBrowserScreenAndRefreshesIt() throws Exception {
        TangramActivity a = open((String) null);
        assertEquals("[browser-header: Music, browser-tracks: Tone One Tone Two, browser-actions: Play all Library Now playing]",
                cards(a.recyclerView).toString());
        // The first card object is kept so that assertNotSame can show the refresh rebuilt the
        // cards rather than keeping the old ones, while the size check shows the count stayed at
        // three.
        Card first = a.engine.getGroupBasicAdapter().getGroups().get(0);
        pullToRefresh(a);
        assertNotSame(first, a.engine.getGroupBasicAdapter().getGroups().get(0));
        assertEquals(3, cards(a.recyclerView).size());
    }

    /** The swipe's refresh, until the indicator stops. */
    static void pullToRefresh(TangramActivity a) throws Exception {
        // The listener is read from SwipeRefreshLayout's private field by reflection, since the
        // layout has no getter for it. This depends on the androidx field keeping the name
        // mListener.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // Calling onRefresh from code does not turn the indicator on, so it is set first; the wait
        // below then treats the screen turning it off as the end of the reload.
        a.swipeRefreshLayout.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(a.swipeRefreshLayout)).onRefresh();
        waitFor(() -> !a.swipeRefreshLayout.isRefreshing());
    }

    @Test
    public void aScreenTheBackendDoesNotKnowShowsNothingAndStopsTheRefresh() throws Exception {
        // Built without open(), because open waits for cards and a screen the backend does not
        // know never yields any.
        TangramActivity a = Robolectric.buildActivity(TangramActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), TangramActivity.class).putExtra("id", "SCREEN.NONE")).setup().get();
        // pullToRefresh fails unless the indicator turns off, so this also checks that a failed
        // load stops the refresh.
        pullToRefresh(a);
        assertTrue(cards(a.recyclerView).isEmpty());
    }

    @Test
    public void opensAnotherScreenAndGoesBack() throws Exception {
        TangramActivity a = open((String) null);
        tap(a.recyclerView, "Library");
        // peek leaves the intent in the queue, so the getNextStartedActivity call that follows
        // still returns it.
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        // Robolectric records the intent but does not launch it, so the test builds the library
        // screen from it.
        TangramActivity library = open(shadowOf(a).getNextStartedActivity());
        assertEquals("library-header: Library", cards(library.recyclerView).get(0));
        tap(library.recyclerView, "Back");
        // The Back cell is expected to finish the library screen rather than start a new one.
        waitFor(library::isFinishing);
    }

    @Test
    public void screenForResultHandsBackItsMessage() throws Exception {
        TangramActivity a = open("SCREEN.TOOLS.REQUEST");
        tap(a.recyclerView, "Pick");
        waitFor(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        // receiveResult below finds this request by its intent and calls onActivityResult with
        // this request code.
        assertEquals(2723, started.requestCode);
        TangramActivity pick = open(started.intent);
        tap(pick.recyclerView, "Library");
        waitFor(pick::isFinishing);
        // Results are not passed between Robolectric activities on their own, so the picker's
        // result code and intent are handed to the first screen by hand.
        shadowOf(a).receiveResult(started.intent, shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
        waitFor(() -> ShadowToast.showedToast("Picked"));
    }

    @Test
    public void alertButtonsLoadTheirActions() throws Exception {
        TangramActivity a = open("SCREEN.TOOLS.REQUEST");
        String[] labels = {"Yes", "No", "Later"};
        for (int i = 0; i < 3; i++) {
            // The dialog shown before the tap is kept, so the wait can tell when a new dialog has
            // appeared; in the first round it may be null.
            Object shown = ShadowDialog.getLatestDialog();
            tap(a.recyclerView, "Alert");
            waitFor(() -> ShadowDialog.getLatestDialog() != shown);
            // For i = 0, 1 and 2 this gives -1, -2 and -3, which are DialogInterface's button ids.
            View button = ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(-1 - i); // positive, negative, neutral
            assertEquals(labels[i], ((android.widget.Button) button).getText().toString());
            button.performClick();
            // Copied into a local variable because the lambda cannot capture i, which the loop
            // changes.
            String label = labels[i];
            waitFor(() -> ShadowToast.showedToast(label));
        }
    }

    @Test
    public void showsAToastAndReadsACardsData() throws Exception {
        TangramActivity a = open("SCREEN.TOOLS.REQUEST");
        tap(a.recyclerView, "Toast");
        waitFor(() -> ShadowToast.showedToast("Hello"));
        tap(a.recyclerView, "Read");
        waitFor(() -> ShadowToast.showedToast("What the app's modules do"));
    }

    @Test
    public void reloadsChangeTheCards() throws Exception {
        TangramActivity a = open("SCREEN.TOOLS.REQUEST");
        tap(a.recyclerView, "Replace");
        // Only the third card changes: the fourth is still tools-footer afterwards.
        waitFor(() -> cards(a.recyclerView).get(2).equals("replaced: Replaced"));
        assertEquals("tools-footer: Footer", cards(a.recyclerView).get(3));
        tap(a.recyclerView, "Replace id");
        waitFor(() -> cards(a.recyclerView).get(2).equals("by-id: By id"));
        tap(a.recyclerView, "From");
        // The size check shows that "From" also drops the cards after the third one, leaving three
        // in all.
        waitFor(() -> cards(a.recyclerView).size() == 3 && cards(a.recyclerView).get(2).equals("from: From"));
        // dispatchAction runs a script string directly, just as a tapped cell's action would. Here
        // the card with id tools-header is replaced by the card that the inline screen builds.
        a.tangramManager.dispatchAction("NATIVE.RELOAD_DATA_REPLACE_ID(screen([card('first', [textRow('First')])]), 'tools-header')");
        waitFor(() -> cards(a.recyclerView).get(0).equals("first: First"));
    }

    @Test
    public void cardsLoadThemselvesAndTheirNextPage() throws Exception {
        TangramActivity a = open("SCREEN.CARDS.REQUEST");
        // The second card arrives without its rows and fills them in with a load of its own.
        waitFor(() -> cards(a.recyclerView).get(1).equals("cards-lazy: Loaded"));
        // the paged card shows its end, so it loads page 2 after page 1 (auto load more)
        waitFor(() -> cards(a.recyclerView).get(2).equals("cards-paged: Page 1 row 1 Page 1 row 2 Page 2 row 1 Page 2 row 2"));
    }

    @Test
    public void lifecycleAndPlayerEventsReachTheScreenByKey() throws Exception {
        // No id extra, so this is the launcher's screen. The controller is kept so the test can
        // pause and resume the activity itself.
        ActivityController<TangramActivity> c = Robolectric.buildActivity(TangramActivity.class).setup();
        waitFor(() -> !cards(c.get().recyclerView).isEmpty()); // keys are followed once the screen's map came
        // Each step is expected to show a toast naming its event key, and those toasts are what
        // the waits look for.
        c.pause();
        waitFor(() -> ShadowToast.showedToast("EVENT.PAUSE"));
        c.resume();
        waitFor(() -> ShadowToast.showedToast("EVENT.RESUME"));
        EventBus.getDefault().post(new PlaybackStateChanged(0, 0, 0));
        waitFor(() -> ShadowToast.showedToast("EVENT.PLAYER.STATE"));
        c.get().onBackPressed();
        waitFor(() -> ShadowToast.showedToast("EVENT.BACK"));
        // the screen turning on reaches the app's own host, made with APPLICATION's key map on the first event
        live.coconut.Application app = (live.coconut.Application) RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        // The first SCREEN_ON only creates the application's web session, so the second broadcast
        // waits until that session exists.
        waitFor(() -> app.cachedWebSession != null);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        waitFor(() -> ShadowToast.showedToast("EVENT.SCREEN.ON"));
    }

    @Test
    public void bottomSheetShowsAScreenWhoseActionReachesTheActivity() throws Exception {
        TangramActivity a = open("SCREEN.TOOLS.REQUEST");
        tap(a.recyclerView, "Sheet");
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog);
        MaterialDialog sheet = (MaterialDialog) ShadowDialog.getLatestDialog();
        // The sheet's own list has the id recycleView in the app's resources, and it is filled
        // after the sheet is shown, hence the wait for children.
        RecyclerView list = sheet.findViewById(com.media.app.R.id.recycleView);
        waitFor(() -> list.getChildCount() > 0);
        tap(list, "Library");
        // Both must hold: the sheet closes, and the activity behind it starts the library screen.
        waitFor(() -> !sheet.isShowing() && shadowOf(a).peekNextStartedActivity() != null);
        assertEquals("SCREEN.LIBRARY.REQUEST", shadowOf(a).getNextStartedActivity().getStringExtra("id"));
    }

    @Test
    public void playsTheScriptsTracksAndAnswersItsCalls() throws Exception {
        TangramActivity a = open((String) null);
        tap(a.recyclerView, "Play all");
        // Robolectric's audio output takes a track at once: both play to their end, and it stops
        waitFor(() -> controller.getPlayState() == 1 && on("Tone Two"));
        // The player screen is started from the application context, so it is read from the
        // application's shadow and not the activity's.
        assertEquals(MusicPlayerViewActivity.class.getName(),
                shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        a.tangramManager.dispatchAction("PLAYER.SEEK_TO(500)");
        waitFor(() -> controller.getPosition() == 500);
        // Both calls are posted in this order by the script's worker, so playback ends up on the
        // first track and paused.
        a.tangramManager.dispatchAction("PLAYER.PLAY_TRACKS(TRACKS, 0, false); PLAYER.PAUSE()");
        waitFor(() -> controller.getPlayState() == 1 && on("Tone One")); // the script's worker posted both
        // A further second of looper time with no change shows the pause holds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(controller.getPlayState() == 1 && on("Tone One"));
        a.tangramManager.dispatchAction("PLAYER.PLAY()");
        waitFor(() -> controller.getPlayState() == 1 && on("Tone Two"));

        a.tangramManager.dispatchAction("PLAYER.SET_REPEAT(1); PLAYER.SET_SHUFFLE(true)");
        waitFor(() -> controller.getRepeatMode() == 1 && controller.getShuffleMode() == 1);
        // ADD_LATER puts Tone One at the end and ADD_UPNEXT puts Tone Two ahead of it, so
        // MEDIA_UPNEXT mapped through title and joined with the default comma gives "Tone Two,Tone
        // One". The title helper accepts either a {source: track} entry or a bare track.
        a.tangramManager.dispatchAction("PLAYER.SET_REPEAT(0); PLAYER.SET_SHUFFLE(false); PLAYER.ADD_LATER([{source: TRACKS[0]}]);"
                + "PLAYER.ADD_UPNEXT([{source: TRACKS[1]}]); var title = function (t) { return (t.source || t).title; };"
                + "NATIVE.SHOWTOAST(PLAYER.MEDIA_UPNEXT().map(title).join())");
        waitFor(() -> ShadowToast.showedToast("Tone Two,Tone One"));
        // The script uses the title function defined by the previous dispatchAction, so scripts
        // run through this manager share their top-level variables. Moving to Tone One with repeat
        // back at 0 gives the toast "Tone One 0".
        a.tangramManager.dispatchAction("PLAYER.PLAY_NEXT(2);"
                + "PLAYER.MEDIA_INFO(function (info) { NATIVE.SHOWTOAST(title(info.currentMedia) + ' ' + info.repeat); })");
        waitFor(() -> ShadowToast.showedToast("Tone One 0"));
        a.tangramManager.dispatchAction("PLAYER.STOP()");
        waitFor(() -> controller.getPlayState() == 4);
    }

    @Test
    public void showSleepTimerOpensTheTimerWhileAListPlays() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TangramActivity a = open((String) null);
        a.tangramManager.dispatchAction("PLAYER.PLAY_TRACKS(TRACKS, 0, false)");
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        // Taken off the queue so that the next started activity seen is the timer.
        shadowOf(app).getNextStartedActivity(); // the player screen
        a.tangramManager.dispatchAction("PLAYER.SHOW_SLEEPTIMER()");
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(SleepTimerActivity.class.getName(), started.getComponent().getClassName());
        SleepTimerActivity timer = Robolectric.buildActivity(SleepTimerActivity.class, started).setup().get();
        timer.actionButton.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // With the pickers at their starting 1 h 30 min, one second after Start the countdown
        // shows 01:29:59.
        assertEquals("01:29:59", timer.countdownView.getText().toString());
    }

    @Test
    public void aTrackWithoutAStreamMovesOnToTheNext() throws Exception {
        TangramActivity a = open((String) null);
        // The first entry has no stream, so the expected result is that playback skips it and
        // still plays the list through to Tone Two.
        a.tangramManager.dispatchAction("PLAYER.PLAY_TRACKS([{title: 'Gone', url: 'track:gone'}].concat(TRACKS), 0, false)");
        waitFor(() -> controller.getPlayState() == 1 && on("Tone Two"));
    }

    @Test
    public void theAnswerForATrackLeftBeforeItCameIsDropped() throws Exception {
        open((String) null);
        // playPlaylist below needs the player that the service binding sets, so the test waits for
        // it first.
        waitFor(() -> controller.player != null);
        ArrayList<MediaModel> list = new ArrayList<>();
        for (String url : new String[]{"track:gone", "track:tone-1"}) {
            MediaModel track = new MediaModel();
            // Title and url are both the url string; every field is filled in, leaving none of
            // them null.
            track.title = track.url = url;
            track.artworkUrl = "";
            track.json = new JSONObject();
            list.add(track);
        }
        controller.playPlaylist(list, 0, false);
        controller.playNext(); // before the first track's answer, which has no stream
        waitFor(() -> controller.getPlayState() == 1 && controller.getDuration() == 2000); // the second one played
    }
}
