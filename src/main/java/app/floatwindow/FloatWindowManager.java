/*
 * Owns the single floating player view for the application context under the fixed tag
 * "_mnFloatV". It checks overlay permission and maps the view's actions to behaviour. Action 1
 * opens TangramActivity, and actionClose dismisses the window and stops playback through
 * PlayerController.
 */
package app.floatwindow;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import app.player.controller.PlayerController;

import live.coconut.Application;
import live.coconut.react567.TangramActivity;

public class FloatWindowManager {

    public Context context;

    public FloatPlayerView floatWindow;


    public FloatWindowManager(Application application) {
        this.context = application;
    }

    public final boolean hasOverlayPermission() {
        // Before Android M, no runtime overlay check applies, so it returns true; from M on, the
        // answer comes from Settings.canDrawOverlays.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context);
    }


    public final void showFloatWindow() {
        // Without overlay permission, it returns and no view is created.
        if (!hasOverlayPermission()) {
            return;
        }
        if (null == floatWindow) {
            // The view is created once and reused; each call replaces its listener with a new one.
            floatWindow = new FloatPlayerView(context, "_mnFloatV");
        }
        floatWindow.setEventListener(new FloatEventListener() {
            @Override
            public void onShown(FloatWindowBase floatWindowBase) {

            }

            @Override
            public void onMoved(FloatWindowBase floatWindowBase, int x, int y) {

            }

            @Override
            public void onDismissed(FloatWindowBase floatWindowBase) {

            }

            @Override
            public void onAction(FloatWindowBase floatWindowBase, int action) {
                if (action == 1) {
                    launchMainActivity("_mnFloatV");
                }
                if (action == FloatWindowBase.actionClose) {
                    floatWindow.dismiss();
                    // Closing both dismisses the window and stops playback, so audio does not
                    // continue without the mini-player.
                    PlayerController.InstanceHolder.instance.stopPlaybackAndMonitor();
                }
            }
        });
    }
    public final void launchMainActivity(String from) {
        Intent intent = new Intent(context, TangramActivity.class);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setAction(Intent.ACTION_MAIN);
        // This replaces ACTION_MAIN, so the activity receives the caller's tag, such as
        // "_mnFloatV", as its action.
        intent.setAction(from);
        // NEW_TASK is needed because context is the Application, not an Activity. CLEAR_TOP and
        // BROUGHT_TO_FRONT make an existing instance of the activity come forward.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT
                | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
