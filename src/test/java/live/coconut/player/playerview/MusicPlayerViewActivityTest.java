package live.coconut.player.playerview;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.widget.ImageView;

import com.media.app.R;

import org.junit.Test;

public class MusicPlayerViewActivityTest extends AppPlaying {

    MusicPlayerViewActivity screen;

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
        screen = openStarted(MusicPlayerViewActivity.class);
        settle(() -> screen.jsHelper.screenObject != null); // SCREEN.MUSICPLAYER.REQUEST's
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
}
