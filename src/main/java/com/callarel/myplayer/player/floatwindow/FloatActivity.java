/*
 * Gathers callers waiting on the draw-over-other-apps permission and answers them all at once.
 * runWhenOverlayGranted answers straight away when the permission is already held. Otherwise it
 * queues the listener in the static pendingCallbacks and, for the first waiter only, starts this
 * activity in a new task. The activity opens the system overlay settings and rechecks the
 * permission when they return. It then hands the result to the static overlayCallback, which
 * passes it to every queued listener and clears the queue, and finishes.
 */
package com.callarel.myplayer.player.floatwindow;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import app.player.cache.Listener;
import app.player.cache.SystemUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 打开悬浮窗权限页
 *
 */
public class FloatActivity extends Activity {
    /**
     * Static queue shared by the static entry point and the activity instance; a non-empty queue
     * means a permission request is already in flight.
     */
    public static List<Listener> pendingCallbacks;
    /**
     * Dispatcher created together with each fresh queue, before the activity starts, because
     * onActivityResult calls it unconditionally.
     */
    public static Listener overlayCallback;
    /**
     * 是否有权限并回调
     *
     * @param context
     * @param listener
     */
    public static synchronized void runWhenOverlayGranted(Context context, final Listener listener) {
        // The method is synchronized on the class, so concurrent callers cannot both see an empty
        // queue and launch two settings screens.
        if (SystemUtils.canDrawOverlays(context)) {
            listener.onGranted();
        } else {
            // Only a caller that finds no one waiting launches the permission screen; later
            // callers just queue.
            if (pendingCallbacks == null || pendingCallbacks.isEmpty()) {
                // Example: two callers arrive while the permission is denied. The first finds the
                // queue null, creates it, starts the activity and adds itself. The second finds
                // one entry and only adds itself, and both get the single result.
                pendingCallbacks = new ArrayList<>();
                overlayCallback = new Listener() {

                    @Override
                    public void onDenied() {
                        for (Listener listener : pendingCallbacks) {
                            listener.onDenied();
                        }
                        pendingCallbacks.clear();
                    }

                    @Override
                    public void onGranted() {
                        for (Listener listener : pendingCallbacks) {
                            listener.onGranted();
                        }
                        pendingCallbacks.clear();
                    }
                };
                Intent intent = new Intent(context, FloatActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
            // startActivity only schedules the launch, so the listener is queued before any result
            // can be dispatched.
            pendingCallbacks.add(listener);
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Below API 23 there is no permission screen: the answer is read at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
            intent.setData(Uri.parse("package:" + getPackageName()));
            // The request code is matched again in onActivityResult; any other code skips the
            // dispatch but still finishes.
            startActivityForResult(intent, 756232212);
        } else {
            // Calls the result handler directly, which then takes the checkOverlayOp branch below
            // because SDK is under 23.
            onActivityResult(756232212, RESULT_OK, null);
        }
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 756232212) {
            boolean flag;
            // On API 26 exactly, the permission is probed by adding and immediately removing a
            // zero-size, non-focusable, non-touchable overlay view. If that succeeds the
            // permission counts as granted; any exception leaves flag false and is logged.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
                flag = false;
                try {
                    WindowManager windowManager = ((WindowManager) getSystemService(Context.WINDOW_SERVICE));
                    if (windowManager != null) {
                        final View view = new View(this);
                        // This branch only runs on API 26, so the ternary always picks
                        // TYPE_APPLICATION_OVERLAY here.
                        WindowManager.LayoutParams params = new WindowManager.LayoutParams(0, 0,
                                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ?
                                        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY :
                                        WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                                PixelFormat.TRANSPARENT);
                        view.setLayoutParams(params);
                        windowManager.addView(view, params);
                        windowManager.removeView(view);
                        flag = true;
                    }
                } catch (Exception e) {
                    Log.e("FloatWindow", "hasPermissionForO e:" + e.toString());
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // API 23 to 25 and 27 and above use Settings.canDrawOverlays.
                flag = Settings.canDrawOverlays(this);
            } else {
                // Below API 23 the check is delegated to SystemUtils.checkOverlayOp.
                flag = SystemUtils.checkOverlayOp(this);
            }
            // Either dispatch path clears the queue, so the next runWhenOverlayGranted call that
            // lacks permission starts a new request.
            if (flag) {
                overlayCallback.onGranted();
            } else {
                overlayCallback.onDenied();
            }
        }
        // 关闭当前activity
        finish();
    }
}
