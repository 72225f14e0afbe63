package app.player.cache;

import android.app.AppOpsManager;
import android.content.Context;
import android.os.Binder;
import android.os.Build;
import android.provider.Settings;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;

public class SystemUtils {
    public static Listener current;
    public static List<Listener> listeners;

    public static Listener getCurrent() {
        return current;
    }

    /**
     * Returns the first line printed by getprop. Returns null if the process cannot start, reading
     * fails, or the output is empty.
     */
    public static String getMiuiVersion() {
        BufferedReader bufferedReader = null;
        try {
            Process exec = Runtime.getRuntime().exec("getprop ro.miui.ui.version.name");
            bufferedReader = new BufferedReader(new InputStreamReader(exec.getInputStream()), 1024);
            String readLine = bufferedReader.readLine();
            bufferedReader.close();
            return readLine;
        } catch (IOException e) {
            return null;
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
            }
        }
    }

    public static boolean canDrawOverlays(Context context) {
        // From API 23 the platform check is used; older releases fall back to the reflective
        // app-op lookup.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.canDrawOverlays(context) : checkOverlayOp(context);
    }

    /**
     * Calls checkOp through reflection. Any failure, including a missing method, reports false. A
     * mode of 0 (AppOpsManager.MODE_ALLOWED) counts as granted.
     */
    public static boolean checkOverlayOp(Context context) {
        boolean z = false;
        try {
            AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            Class<?> cls = AppOpsManager.class;
            if (((Integer) cls.getMethod("checkOp", Integer.TYPE, Integer.TYPE, String.class).invoke(appOpsManager, 24, Integer.valueOf(Binder.getCallingUid()), context.getApplicationContext().getPackageName())).intValue() == AppOpsManager.MODE_ALLOWED) {
                z = true;
            }
        } catch (Exception unused) {
        }
        return z;
    }
}
