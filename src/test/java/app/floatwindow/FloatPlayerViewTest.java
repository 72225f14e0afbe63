/*
 * Checks the floating player window the app shows when it goes to the background, using the app,
 * screen, controller and idle helpers of AppPlaying. The first test calls the lifecycle observer's
 * onBackground and onForeground directly. Without overlay permission, playback pauses and no
 * window is made. With permission, a FloatPlayerView is added and cached under "_mnFloatV", shows
 * the current title and hosts the player's texture view; it is removed on foreground or by its
 * close button. The second test checks that FloatWindows shown without permission share one
 * FloatActivity request and all receive its result.
 */
package app.floatwindow;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import app.player.ExoVideoPlayer;
import app.player.cache.*;
import com.callarel.myplayer.player.floatwindow.FloatActivity;
import core.music.app.player.cache.PlayerCache;
import live.coconut.player.playerview.AppPlaying;
import live.coconut.react567.TangramActivity;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.*;
import java.util.*;

/** The app going to the background and back, as ProcessLifecycleOwner tells its observer. */
public class FloatPlayerViewTest extends AppPlaying {

    @Test
    public void showsOverOtherAppsWithThePermissionElsePauses() throws Exception {
        screen.repeatButton.performClick();
        screen.repeatButton.performClick(); // repeat one: the track plays on
        ShadowSettings.setCanDrawOverlays(false);
        app.lifecycleObserver.onBackground();
        assertNull(app.castManager.floatWindow);
        assertEquals(1, controller.getPlayState()); // paused
        app.lifecycleObserver.onForeground();
        // Playback is resumed before the permitted round, so the window has a playing track to
        // show.
        screen.playButton.performClick();

        ShadowSettings.setCanDrawOverlays(true);
        app.lifecycleObserver.onBackground();
        FloatPlayerView window = app.castManager.floatWindow;
        // 20 ms of looper time is enough for the show animation to start, which the AnimationState
        // cached under the window key records.
        idle(20);
        assertTrue(((AnimationState) PlayerCache.get("_mnFloatV")).started);
        assertTrue(window.isAttachedToWindow()); // added through the WindowManager
        assertEquals(controller.getCurrentMedia().title, window.titleView.getText().toString());
        ExoVideoPlayer exo = (ExoVideoPlayer) controller.player.getQueue().playlistManager.player;
        assertSame(exo.textureView, window.videoContainer.getChildAt(0));

        window.performClick();
        // Clicking the window opens TangramActivity with the window key as its action.
        assertEquals("_mnFloatV", started(TangramActivity.class).getAction());
        app.lifecycleObserver.onForeground();
        // After 200 ms the hide has finished: the cache entry is gone and the view is detached.
        idle(200);
        assertNull(PlayerCache.get("_mnFloatV"));
        assertFalse(window.isAttachedToWindow());

        app.lifecycleObserver.onBackground();
        idle(20);
        assertTrue(window.isAttachedToWindow());
        window.closeButton.performClick();
        idle(200);
        assertNull(PlayerCache.get("_mnFloatV"));
        assertFalse(window.isAttachedToWindow());
        // Closing with the button also stops playback, not just the window.
        assertEquals(4, controller.getPlayState()); // stopped
    }

    /** Windows shown without the permission wait for FloatActivity's answer; it asks once a round. */
    @Test
    public void floatActivityTellsEveryWaitingWindow() {
        // Clearing this means no request left over from another test can absorb the first round's
        // windows.
        FloatActivity.pendingCallbacks = null; // no request under way
        // Two rounds, first granted and then denied, each with two windows waiting on one request.
        for (boolean grant : new boolean[]{true, false}) {
            ShadowSettings.setCanDrawOverlays(false);
            shadowOf(app).clearNextStartedActivities();
            List<FloatWindow> windows = new ArrayList<>();
            int[] denied = {0};
            for (int i = 0; i < 2; i++) {
                FloatWindow window = new FloatWindow(app, new Listener() {
                    public void onGranted() {
                    }

                    public void onDenied() {
                        denied[0]++;
                    }
                });
                window.setView(new View(app));
                windows.add(window);
                window.show();
            }
            Intent ask = shadowOf(app).getNextStartedActivity();
            assertEquals(FloatActivity.class.getName(), ask.getComponent().getClassName());
            // Only one FloatActivity start for two windows, because the second show joins the
            // request that is already pending.
            assertNull(shadowOf(app).getNextStartedActivity());
            FloatActivity activity = Robolectric.buildActivity(FloatActivity.class, ask).create().get();
            ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.intent.getAction());
            ShadowSettings.setCanDrawOverlays(grant);
            // The result code is RESULT_OK in both rounds, so the outcome follows the permission
            // set just before it, not the code.
            shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
            assertTrue(activity.isFinishing());
            for (FloatWindow window : windows) assertEquals(grant, window.added);
            // On grant every window is added and none is denied. On denial each of the two windows
            // gets onDenied exactly once.
            assertEquals(grant ? 0 : 2, denied[0]);
        }
    }
}
