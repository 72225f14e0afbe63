package live.coconut.player.playerview;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.player.ExoVideoPlayer;
import app.player.download.SelectedTrack;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.list.DialogListExtKt;
import com.facebook.ads.NativeAdLayout;
import live.coconut.react567.TangramActivity;
import live.coconut.sleeptimer.ui.SleepTimerActivity;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import java.util.List;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.widget.ImageView;

import com.media.app.R;

import org.junit.Test;

public class MusicPlayerViewActivityTest extends AppPlaying {

    int art(ImageView v) {
        return shadowOf(v.getDrawable()).getCreatedFromResId();
    }

    void assertTint(ImageView v, int color) {
        assertEquals(new PorterDuffColorFilter(screen.getColor(color), PorterDuff.Mode.SRC_ATOP), v.getColorFilter());
    }

    /** Taps, then lets the monitor's next polls reach the screen. */
    void tap(ImageView v) throws InterruptedException {
        v.performClick();
        Thread.sleep(300);
        idle(0);
    }

    void assertTitle(String title) {
        assertEquals(title, controller.getCurrentMedia().title);
        assertEquals(title, screen.titleView.getText().toString());
    }

    @Test
    public void followsThePlayerAndItsControlsAct() throws Exception {
        settle(() -> screen.titleView.getText().toString().startsWith("Tone"));
        assertEquals("Stand-in backend", screen.subTitleView.getText().toString());

        // repeat cycle 0 -> 1 -> 2 (left on repeat one, which holds the track while it plays)
        tap(screen.repeatButton);
        assertEquals(1, controller.getRepeatMode());
        assertEquals(R.drawable.ic_repeat_black_24dp, art(screen.repeatButton));
        assertTint(screen.repeatButton, R.color.colorAccent);
        tap(screen.repeatButton);
        assertEquals(2, controller.getRepeatMode());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, art(screen.repeatButton));
        assertTint(screen.repeatButton, R.color.colorAccent);

        tap(screen.prevButton);
        assertTitle("Tone One");
        tap(screen.nextButton);
        assertTitle("Tone Two");
        tap(screen.prevButton);
        assertTitle("Tone One");

        tap(screen.playButton);
        assertEquals(1, controller.getPlayState());
        assertEquals(R.drawable.ic_player_play, art(screen.playButton));
        tap(screen.playButton);
        assertTrue(controller.isPlaying());
        assertEquals(R.drawable.ic_player_pause, art(screen.playButton));

        tap(screen.shuffleButton);
        assertEquals(1, controller.getShuffleMode());
        assertTint(screen.shuffleButton, R.color.colorAccent);
        tap(screen.shuffleButton);
        assertEquals(0, controller.getShuffleMode());
        assertTint(screen.shuffleButton, R.color.colorUnselect);

        runUntil(() -> screen.durationSeekBar.getMax() == 20_000);
        assertEquals("00:20", screen.endTimeView.getText().toString());

        tap(screen.repeatButton);
        assertEquals(0, controller.getRepeatMode());
        assertEquals(R.drawable.ic_repeat_black_24dp, art(screen.repeatButton));
        assertTint(screen.repeatButton, R.color.colorUnselect);
    }

    @Test
    public void aQueueRowPlaysNextAndMoreLoadsTheTracksScreen() throws Exception {
        tap(screen.repeatButton);
        tap(screen.repeatButton); // repeat one holds the track
        tap(screen.prevButton);
        runUntil(() -> screen.adapter.getData().size() == 1);
        screen.recyclerView.scrollBy(0, 1000); // down to the queue
        runUntil(() -> screen.recyclerView.findViewHolderForAdapterPosition(1) != null);
        View row = screen.recyclerView.findViewHolderForAdapterPosition(1).itemView; // after the header
        assertEquals("Tone Two", ((TextView) row.findViewById(R.id.tvTitle)).getText().toString());

        row.findViewById(R.id.accessoryFrameView).performClick();
        assertEquals("SCREEN.LIBRARY.REQUEST", started(TangramActivity.class).getStringExtra("id"));
        screen.moreView.performClick();
        assertEquals("SCREEN.LIBRARY.REQUEST", started(TangramActivity.class).getStringExtra("id"));

        screen.recyclerView.findViewHolderForAdapterPosition(1).itemView.performClick();
        Thread.sleep(300);
        idle(0);
        assertTitle("Tone Two");
    }

    @Test
    public void settingsListsTheTracksAndAChoiceSelectsIt() throws Exception {
        runUntil(() -> controller.getPlayState() == 1); // the list played to its end
        ExoVideoPlayer exo = (ExoVideoPlayer) controller.player.getQueue().playlistManager.player;
        List<SelectedTrack> tracks = exo.getTracks();
        assertFalse(tracks.isEmpty());
        screen.settingButton.performClick();
        idle(100);
        RecyclerView list = DialogListExtKt.getRecyclerView((MaterialDialog) ShadowDialog.getLatestDialog());
        TextView item = (TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(com.afollestad.materialdialogs.R.id.md_title);
        assertEquals(tracks.get(0).label, item.getText().toString());
        assertEquals(tracks.size(), list.getAdapter().getItemCount());

        ((View) item.getParent()).performClick();
        SelectedTrack t = tracks.get(0);
        assertNotNull(exo.trackSelector.getParameters().getSelectionOverride(t.periodIndex, t.mappedTrackInfo.getTrackGroups(t.periodIndex)));
    }

    @Test
    public void timerAudioModeAdsOverlayHelperAndDragAway() throws Exception {
        screen.timerView.performClick();
        started(SleepTimerActivity.class);

        app.getSharedPreferences("CCCONFIG", 0).edit().putInt("AUDIO", 1).putString("NATIVE_ADS_NET", "ADMOB")
                .putString("ADMOB_NATIVE_ADS_KEY", "unit").putString("FAN_NATIVE_ADS_KEY", "unit").apply();
        ShadowSettings.setCanDrawOverlays(false);
        MusicPlayerViewActivity audio = open(MusicPlayerViewActivity.class, new Intent(app, MusicPlayerViewActivity.class));
        assertTrue(audio.videoContainer.getChildAt(0) instanceof ImageView); // artwork, not video
        assertEquals(1, audio.videoContainer.getChildCount());
        runUntil(() -> audio.nativeAdView.nativeAdRef != null); // the ad loaded into its slot

        ViewGroup header = (ViewGroup) audio.floatHelperView.getParent();
        audio.floatHelperView.performClick();
        ShadowActivity.IntentForResult asked = shadowOf(audio).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, asked.intent.getAction());
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(audio).receiveResult(asked.intent, Activity.RESULT_OK, null);
        opened.get(opened.size() - 1).pause().resume();
        assertNull(audio.floatHelperView.getParent());
        assertEquals(2, header.getChildCount()); // the player views and the ad

        app.getSharedPreferences("CCCONFIG", 0).edit().putString("NATIVE_ADS_NET", "FAN").apply();
        MusicPlayerViewActivity fan = open(MusicPlayerViewActivity.class, new Intent(app, MusicPlayerViewActivity.class));
        NativeAdLayout slot = (NativeAdLayout) ((ViewGroup) fan.moreView.getRootView().findViewById(R.id.controlOverlay)
                .getParent().getParent().getParent()).getChildAt(1);
        runUntil(() -> slot.getChildCount() > 0);

        long t = SystemClock.uptimeMillis();
        int[][] drag = {{MotionEvent.ACTION_DOWN, 100}, {MotionEvent.ACTION_MOVE, 150}, {MotionEvent.ACTION_MOVE, 700}, {MotionEvent.ACTION_UP, 700}};
        for (int[] e : drag) fan.haulerView.dispatchTouchEvent(MotionEvent.obtain(t, t, e[0], 100, e[1], 0));
        assertTrue(fan.isFinishing());
    }
}
