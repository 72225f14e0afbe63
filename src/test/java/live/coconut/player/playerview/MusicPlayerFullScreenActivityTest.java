/*
 * Drives the full-screen player reached from the player screen's full-screen button after the
 * playlist has played to its end. It checks the title, that the player's texture view is moved
 * into the full-screen container, that controls fade out and a single tap fades them back, and
 * that double taps on the left and right seek back and forward 5 s.
 */
package live.coconut.player.playerview;

import static org.junit.Assert.*;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import app.player.ExoVideoPlayer;

import org.junit.Test;

public class MusicPlayerFullScreenActivityTest extends AppPlaying {

    /** Taps at x; twice quickly for a double tap. */
    static void tap(View v, float x, int times) {
        // Events start from the looper's current uptime, so gesture detection reads them as
        // happening now.
        long t = SystemClock.uptimeMillis();
        // Taps 100 ms apart, each down lasting 50 ms, fall within the double-tap window; y is
        // fixed at 50, so only x picks the side.
        for (int i = 0; i < times; i++, t += 100) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 50, 0));
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, 50, 0));
        }
    }

    @Test
    public void showsTheVideoAndTapsToggleControlsOrSeek() throws Exception {
        runUntil(() -> controller.getPlayState() == 1); // the list played to its end
        screen.fullScreenButton.performClick();
        MusicPlayerFullScreenActivity full = openStarted(MusicPlayerFullScreenActivity.class);
        settle(() -> full.presenter.screenObject != null); // SCREEN.FULLMUSICPLAYER.REQUEST's
        // After the list ends the second track stays current, so the title is that of the last
        // item.
        assertEquals("Tone Two", full.titleView.getText().toString());
        ExoVideoPlayer exo = (ExoVideoPlayer) controller.player.getQueue().playlistManager.player;
        // The full-screen screen takes over the same texture view rather than creating a new one.
        assertSame(exo.textureView, full.videoContainer.getChildAt(0));

        // 400 ms without input is enough for the controls to fade fully out.
        idle(400);
        assertEquals(0, full.container.getAlpha(), 0); // the controls faded out
        tap(full.container, 10, 1);
        idle(700); // a tap counts once no second one follows (300 ms), then the controls fade in
        assertEquals(1, full.container.getAlpha(), 0);

        // Playback restarts from the end, position 20000 ms, so the seeks below start from there.
        full.playButton.performClick(); // again from the end
        tap(full.container, 10, 2);
        // A double tap at x = 10, on the left, seeks back 5 s: 20000 - 5000 = 15000.
        assertEquals(15_000, controller.getPosition());
        tap(full.container, 300, 2);
        // A double tap at x = 300 seeks forward 5 s: 15000 + 5000 = 20000.
        assertEquals(20_000, controller.getPosition());
    }
}
