package app.floatwindow;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import app.player.cache.Listener;
import com.callarel.myplayer.player.floatwindow.FloatActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;
import java.util.*;

/** Two floating windows shown without the overlay permission wait for FloatActivity's answer. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FloatActivityTest {

    @Test
    public void asksOnceAndTellsEveryWaitingWindow() {
        Application app = RuntimeEnvironment.getApplication();
        for (boolean grant : new boolean[]{true, false}) {
            ShadowSettings.setCanDrawOverlays(false);
            shadowOf(app).clearNextStartedActivities();
            FloatActivity.pendingCallbacks = null; // no request under way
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
            assertNull(shadowOf(app).getNextStartedActivity()); // asked once
            FloatActivity activity = Robolectric.buildActivity(FloatActivity.class, ask).create().get();
            ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.intent.getAction());

            ShadowSettings.setCanDrawOverlays(grant);
            shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
            assertTrue(activity.isFinishing());
            for (FloatWindow window : windows) assertEquals(grant, window.added);
            assertEquals(grant ? 0 : 2, denied[0]);
        }
    }
}
