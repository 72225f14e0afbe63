/*
 * Wraps one overlay view and its LayoutParams; setView, setSize and setGravity fill them before
 * show. show marks the window wanted and defers addView until FloatActivity reports the overlay
 * permission, while hide clears wanted and removes the view at once. The wanted and added flags
 * together keep the view from being added twice, or added after a hide that came while the
 * permission screen was up.
 */
package app.floatwindow;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;

import com.callarel.myplayer.player.floatwindow.FloatActivity;

import app.player.cache.PlayerMarker;

/**
 * One view put over other apps through the WindowManager. show adds it once the overlay
 * permission is there (FloatActivity asks for it when it is not); hide removes it.
 */
public class FloatWindow {

    /**
     * A window's listener that is also told when the slide that follows a drag has ended
     * (AnimatorEndListener).
     */
    public interface Listener extends PlayerMarker {
        /**
         * Empty by default, so implementers override it only when they care about the slide's end.
         */
        default void onAnimationFinished() {
        }
    }

    public final Context context;
    public final WindowManager windowManager;
    public final WindowManager.LayoutParams params;
    public View view;
    /** Told when the overlay permission is denied; may be null. */
    public app.player.cache.Listener permissionCallback;
    /** Whether show was called and hide was not since. */
    public boolean wanted;
    /** Whether the view is in the WindowManager. */
    public boolean added;

    public FloatWindow(Context context, app.player.cache.Listener permissionCallback) {
        this.context = context;
        this.permissionCallback = permissionCallback;
        this.windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        this.params = new WindowManager.LayoutParams();
        // TYPE_APPLICATION_OVERLAY is used from Android O on, where apps can no longer use
        // TYPE_PHONE for overlays.
        params.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
        params.format = PixelFormat.RGBA_8888;
        // Not focusable, so keys and the input method stay with the app underneath; no layout
        // limits lets the window be placed partly off-screen.
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        // 0 turns off the system's window animations, so each position update shows right away.
        params.windowAnimations = 0;
    }

    public void setView(View view) {
        this.view = view;
    }

    public void setSize(int width, int height) {
        params.width = width;
        params.height = height;
    }

    public void setGravity(int gravity, int x, int y) {
        params.gravity = gravity;
        params.x = x;
        params.y = y;
    }

    public void show() {
        wanted = true;
        // The callback may come long after show returns, so it checks the flags as they are then.
        FloatActivity.runWhenOverlayGranted(context, new app.player.cache.Listener() {
            @Override
            public void onGranted() {
                // hide may have come while the permission screen was up.
                if (wanted && !added) {
                    windowManager.addView(view, params);
                    added = true;
                }
            }

            @Override
            public void onDenied() {
                if (permissionCallback != null) permissionCallback.onDenied();
            }
        });
    }

    public void hide() {
        wanted = false;
        if (added) {
            // removeViewImmediate takes the view out synchronously, so added is accurate as soon
            // as hide returns.
            windowManager.removeViewImmediate(view);
            added = false;
        }
    }

    /** Moves the window to (x, y) from its gravity. */
    public void updateXY(int x, int y) {
        params.x = x;
        params.y = y;
        // Before the view is added only params change, and addView later uses them as the starting
        // position.
        if (added) windowManager.updateViewLayout(view, params);
    }

    /**
     * These getters return the values in params, not the measured view, so a size set as a
     * LayoutParams constant comes back as that constant.
     */
    public int getX() {
        return params.x;
    }

    public int getY() {
        return params.y;
    }

    public int getWidth() {
        return params.width;
    }

    public int getHeight() {
        return params.height;
    }
}
