/*
 * Opens the sleep timer from the player screen and checks its pickers and countdown, what Stop
 * keeps, that a one-minute timer pauses playback when it ends, and that the screen finishes at
 * once when no player is bound; the controller, the player screen and the open and idle helpers
 * come from AppPlaying.
 */
package live.coconut.sleeptimer;

import static org.junit.Assert.*;

import android.view.View;

import live.coconut.player.playerview.AppPlaying;
import live.coconut.sleeptimer.ui.SleepTimerActivity;

import org.junit.Test;

public class SleepTimerActivityTest extends AppPlaying {

    @Test
    public void countsDownStopsKeepingTheTimeAndPausesAtTheEnd() throws Exception {
        runUntil(() -> controller.getPlayState() == 1); // the list played to its end
        screen.playButton.performClick(); // and plays on from there
        screen.timerView.performClick();
        SleepTimerActivity timer = openStarted(SleepTimerActivity.class);
        // The pickers start at 1 h and 30 min, so the first countdown starts at 01:30:00.
        assertEquals(1, timer.hourPicker.getValue());
        assertEquals(30, timer.minutePicker.getValue());

        timer.actionButton.performClick();
        idle(0);
        assertEquals("Stop", timer.actionButton.getText().toString());
        assertEquals(View.GONE, timer.timerWrapper.getVisibility());
        assertEquals("01:30:00", timer.countdownView.getText().toString());
        idle(1000);
        assertEquals("01:29:59", timer.countdownView.getText().toString());

        timer.actionButton.performClick(); // Stop
        assertEquals("Start", timer.actionButton.getText().toString());
        assertEquals(View.VISIBLE, timer.timerWrapper.getVisibility());
        assertEquals(View.GONE, timer.countdownView.getVisibility());
        // 5,400,000 ms is the full 90 minutes; Stop keeps what was left, here 1,500 ms less.
        assertEquals(5_400_000 - 1500, timer.timer.remainingMillis);

        timer.hourPicker.setValue(0);
        timer.minutePicker.setValue(1);
        timer.actionButton.performClick();
        idle(30_000);
        assertEquals("00:00:30", timer.countdownView.getText().toString());
        assertTrue(controller.isPlaying());
        // 30 s after 00:00:30 the one-minute timer has run out, and the extra second takes the
        // check past the end.
        idle(31_000);
        assertEquals(1, controller.getPlayState()); // paused
        assertEquals("Start", timer.actionButton.getText().toString());
        assertEquals(View.VISIBLE, timer.timerWrapper.getVisibility());
        assertFalse(timer.timer.running);

        controller.player = null; // the service not bound yet: no timer
        assertTrue(open(SleepTimerActivity.class, timer.getIntent()).isFinishing());
    }
}
