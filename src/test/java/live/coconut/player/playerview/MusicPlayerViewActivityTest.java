/*
 * Tests the player screen as a user drives it: play, repeat and shuffle buttons and their art and
 * tint, the queue list's rows, the settings dialog of tracks, and in a second audio-mode screen
 * the sleep timer, ads, the overlay-permission helper and the drag that dismisses it. Each
 * interaction is followed by settle or runUntil on a condition the screen must show, since changes
 * reach it through posted work and the monitor's polls. Helpers compare drawables by source
 * resource id and tints by PorterDuffColorFilter equality.
 */
package live.coconut.player.playerview;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.*;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.*;
import android.widget.*;
import androidx.recyclerview.widget.RecyclerView;
import app.player.ExoVideoPlayer;
import app.player.download.SelectedTrack;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.list.DialogListExtKt;
import com.facebook.ads.NativeAdLayout;
import com.media.app.R;
import live.coconut.react567.TangramActivity;
import live.coconut.sleeptimer.ui.SleepTimerActivity;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import java.util.List;
import java.util.function.BooleanSupplier;

public class MusicPlayerViewActivityTest extends AppPlaying {

    /** Taps, then lets the monitor's polls reach the screen until it shows what shown tells. */
    void tap(View v, BooleanSupplier shown) throws InterruptedException {
        v.performClick();
        // The condition is polled with the clock still, so only work already posted can make it
        // true.
        settle(shown);
    }

    static int art(ImageView v) {
        // Compares drawables by the resource id Robolectric records at creation, since drawable
        // instances differ even for the same art.
        return shadowOf(v.getDrawable()).getCreatedFromResId();
    }

    /** The button's art (0: any) and tint. */
    boolean looks(ImageView v, int art, int color) {
        // Two PorterDuffColorFilters are equal when color and mode match, so the tint is checked
        // without reading pixels.
        return (art == 0 || art == art(v))
                && new PorterDuffColorFilter(screen.getColor(color), PorterDuff.Mode.SRC_ATOP).equals(v.getColorFilter());
    }

    /** The player and the screen's title are on title. */
    boolean on(String title) {
        // Both must agree, so a title the player has moved to but the screen has not yet shown
        // still counts as false.
        return title.equals(controller.getCurrentMedia().title) && title.equals(screen.titleView.getText().toString());
    }

    @Test
    public void followsThePlayerAndItsControlsAct() throws Exception {
        settle(() -> screen.titleView.getText().toString().startsWith("Tone"));
        // The subtitle comes from the local backend's script.
        assertEquals("Stand-in backend", screen.subTitleView.getText().toString());
        runUntil(() -> controller.getPlayState() == 1); // the list played to its end
        // The pause art shows only while playing, so this confirms playback resumed.
        tap(screen.playButton, () -> art(screen.playButton) == R.drawable.ic_player_pause); // and plays on from there
        // Max and progress are both 20000 ms, the whole 20 s tone, because playback picked up from
        // its end.
        settle(() -> screen.durationSeekBar.getMax() == 20_000 && screen.durationSeekBar.getProgress() == 20_000);
        assertEquals("00:20", screen.endTimeView.getText().toString());
        assertEquals("00:20", screen.startTimeView.getText().toString());
        // Pausing brings back the play art and returns the play state to the same 1 it had at the
        // end.
        tap(screen.playButton, () -> art(screen.playButton) == R.drawable.ic_player_play);
        assertEquals(1, controller.getPlayState());

        // The first repeat tap switches to repeat all, mode 1, drawn with the plain repeat art in
        // the accent color.
        tap(screen.repeatButton, () -> looks(screen.repeatButton, R.drawable.ic_repeat_black_24dp, R.color.colorAccent));
        assertEquals(1, controller.getRepeatMode());
        // repeat one holds the track while it plays
        tap(screen.repeatButton, () -> looks(screen.repeatButton, R.drawable.ic_repeat_one_black_24dp, R.color.colorAccent));
        // Repeat one is mode 2 and uses its own art, still in the accent color.
        assertEquals(2, controller.getRepeatMode());
        // Prev and next move between tracks even under repeat one.
        tap(screen.prevButton, () -> on("Tone One"));
        tap(screen.nextButton, () -> on("Tone Two"));

        // Art 0 skips the drawable check, so only the tint is compared.
        tap(screen.shuffleButton, () -> looks(screen.shuffleButton, 0, R.color.colorAccent));
        assertEquals(1, controller.getShuffleMode());
        tap(screen.shuffleButton, () -> looks(screen.shuffleButton, 0, R.color.colorUnselect));
        // A third repeat tap wraps from 2 back to 0, drawn in the unselected color.
        tap(screen.repeatButton, () -> looks(screen.repeatButton, R.drawable.ic_repeat_black_24dp, R.color.colorUnselect));
        assertEquals(0, controller.getRepeatMode());
    }

    /**
     * The row scrolled into view and laid out, as a user scrolls to it: a queue event may have reset
     * the rows since the last layout, and the list's scroll with them (the header is taller than it).
     */
    View queueRow(int position) throws InterruptedException {
        // The scroll is repeated in every round because a queue event can reset the rows and the
        // scroll position between layouts.
        runUntil(() -> {
            screen.recyclerView.scrollToPosition(position);
            return screen.recyclerView.findViewHolderForAdapterPosition(position) != null;
        });
        // The holder exists once runUntil returns, so the result is the laid-out row.
        return screen.recyclerView.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void aQueueRowPlaysNextAndMoreLoadsTheTracksScreen() throws Exception {
        // Two repeat taps select repeat one, so the prev below stays on the first track and leaves
        // the second queued.
        screen.repeatButton.performClick();
        screen.repeatButton.performClick();
        screen.prevButton.performClick(); // Tone One, then Tone Two in the queue
        // A single upcoming entry is the second track, left queued after moving back to the first.
        runUntil(() -> screen.adapter.getData().size() == 1);
        View row = queueRow(1); // after the header
        assertEquals("Tone Two", ((TextView) row.findViewById(R.id.tvTitle)).getText().toString());

        // The row's accessory opens the library screen, the same one the more view opens.
        row.findViewById(R.id.accessoryFrameView).performClick();
        assertEquals("SCREEN.LIBRARY.REQUEST", started(TangramActivity.class).getStringExtra("id"));
        screen.moreView.performClick();
        assertEquals("SCREEN.LIBRARY.REQUEST", started(TangramActivity.class).getStringExtra("id"));
        // The library opened over the player with a scene transition, whose exit holds the player's
        // layout (its decor's suppressLayout) until the player is stopped under it: back on the player.
        for (ActivityController<?> a : opened) {
            // Cycling the player through pause, stop, restart and resume ends the transition's
            // hold on its layout, so its rows take taps again.
            if (a.get() == screen) a.pause().stop().restart().resume();
        }
        // Tapping the queued row plays it, so both the player and the title move to it.
        tap(queueRow(1), () -> on("Tone Two"));
    }

    @Test
    public void settingsListsTheTracksAndAChoiceSelectsIt() throws Exception {
        runUntil(() -> controller.getPlayState() == 1); // the list played to its end
        // The ExoVideoPlayer behind the controller's queue holds the track selector the dialog
        // changes.
        ExoVideoPlayer exo = (ExoVideoPlayer) controller.player.getQueue().playlistManager.player;
        List<SelectedTrack> tracks = exo.getTracks();
        SelectedTrack first = tracks.get(0);
        // The settings button opens a MaterialDialog listing one row per track; 100 ms lets it
        // show.
        screen.settingButton.performClick();
        idle(100);
        RecyclerView list = DialogListExtKt.getRecyclerView((MaterialDialog) ShadowDialog.getLatestDialog());
        assertEquals(tracks.size(), list.getAdapter().getItemCount());
        View item = list.findViewHolderForAdapterPosition(0).itemView;
        // The row's text is the track's label, the same one SelectedTrack computes.
        assertEquals(first.label, ((TextView) item.findViewById(com.afollestad.materialdialogs.R.id.md_title)).getText().toString());
        item.performClick();
        // Choosing the row records a selection override under first.periodIndex for the track
        // groups mapped there.
        assertNotNull(exo.trackSelector.getParameters().getSelectionOverride(first.periodIndex, first.mappedTrackInfo.getTrackGroups(first.periodIndex)));
    }

    @Test
    public void timerAudioModeAdsOverlayHelperAndDragAway() throws Exception {
        screen.timerView.performClick();
        // The timer button starts SleepTimerActivity.
        started(SleepTimerActivity.class);

        // Audio mode 1 and an ad network with unit keys are written before the next screen is
        // opened, since a screen reads them as it is created.
        app.getSharedPreferences("CCCONFIG", 0).edit().putInt("AUDIO", 1).putString("NATIVE_ADS_NET", "ADMOB")
                .putString("ADMOB_NATIVE_ADS_KEY", "unit").putString("FAN_NATIVE_ADS_KEY", "unit").apply();
        // With overlays refused, the new screen shows the helper view that asks for the
        // permission.
        ShadowSettings.setCanDrawOverlays(false);
        MusicPlayerViewActivity audio = open(MusicPlayerViewActivity.class, screen.getIntent());
        assertEquals(1, audio.videoContainer.getChildCount());
        assertTrue(audio.videoContainer.getChildAt(0) instanceof ImageView); // artwork, not video
        // The ad view's reference is set only once an ad has loaded.
        runUntil(() -> audio.nativeAdView.nativeAdRef != null); // the ad loaded into its slot

        // The header is kept so the test can count what remains once the helper is removed from
        // it.
        ViewGroup header = (ViewGroup) audio.floatHelperView.getParent();
        // Tapping the helper starts the system's overlay settings for a result.
        audio.floatHelperView.performClick();
        ShadowActivity.IntentForResult asked = shadowOf(audio).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, asked.intent.getAction());
        ShadowSettings.setCanDrawOverlays(true);
        // Permission is granted before the result arrives, as if the user allowed it in settings.
        shadowOf(audio).receiveResult(asked.intent, Activity.RESULT_OK, null);
        // The last opened screen is the audio one; pausing and resuming it makes it check the
        // permission again.
        opened.get(opened.size() - 1).pause().resume();
        // The helper is gone from the layout entirely, not just hidden.
        assertNull(audio.floatHelperView.getParent());
        assertEquals(2, header.getChildCount()); // the player views and the ad

        // Switching the ad network makes the next screen load the other network's native ad.
        app.getSharedPreferences("CCCONFIG", 0).edit().putString("NATIVE_ADS_NET", "FAN").apply();
        MusicPlayerViewActivity fan = open(MusicPlayerViewActivity.class, screen.getIntent());
        // The ad layout is the second child of the header three levels above the control overlay.
        ViewGroup fanHeader = (ViewGroup) fan.findViewById(R.id.controlOverlay).getParent().getParent().getParent();
        // The ad layout gets children only once its ad has been filled in.
        runUntil(() -> ((NativeAdLayout) fanHeader.getChildAt(1)).getChildCount() > 0);

        // A drag from y = 100 to 700 moves 600 px downward; all events share one timestamp.
        long t = SystemClock.uptimeMillis();
        for (int[] e : new int[][]{{MotionEvent.ACTION_DOWN, 100}, {MotionEvent.ACTION_MOVE, 150}, {MotionEvent.ACTION_MOVE, 700}, {MotionEvent.ACTION_UP, 700}}) {
            fan.haulerView.dispatchTouchEvent(MotionEvent.obtain(t, t, e[0], 100, e[1], 0));
        }
        // The drag finishes the screen.
        assertTrue(fan.isFinishing());
    }
}
