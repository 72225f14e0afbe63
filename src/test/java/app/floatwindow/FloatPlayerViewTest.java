package app.floatwindow;

import static org.junit.Assert.*;

import android.content.Intent;

import app.player.ExoVideoPlayer;
import app.player.cache.AnimationState;
import core.music.app.player.cache.PlayerCache;
import live.coconut.player.playerview.AppPlaying;
import live.coconut.react567.TangramActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowSettings;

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
        screen.playButton.performClick();

        ShadowSettings.setCanDrawOverlays(true);
        app.lifecycleObserver.onBackground();
        FloatPlayerView window = app.castManager.floatWindow;
        idle(20);
        assertTrue(((AnimationState) PlayerCache.get("_mnFloatV")).started);
        assertTrue(window.isAttachedToWindow()); // added through the WindowManager
        assertEquals(controller.getCurrentMedia().title, window.titleView.getText().toString());
        ExoVideoPlayer exo = (ExoVideoPlayer) controller.player.getQueue().playlistManager.player;
        assertSame(exo.textureView, window.videoContainer.getChildAt(0));

        window.performClick();
        Intent main = started(TangramActivity.class);
        assertEquals("_mnFloatV", main.getAction());

        app.lifecycleObserver.onForeground();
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
        assertEquals(4, controller.getPlayState()); // stopped
    }
}
