/*
 * Runnable that TangramJsBridge.ALERT posts to the main thread; it shows a non-cancelable
 * AlertDialog on the host activity, with the title and message taken from params. Each of the keys
 * positive, negative and neutral that is present adds a button with that label. Each button's
 * listener holds this task and loads the screen named by the matching positiveAction,
 * negativeAction or neutralAction key. The task does nothing when the host has no activity.
 */
package ads.pages;

import android.app.AlertDialog;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONObject;

public class AlertDialogTask implements Runnable {

    public final JSONObject params;
    public final TangramJsBridge bridge;

    public AlertDialogTask(TangramJsBridge bridgeObj,JSONObject params) {
        bridge = bridgeObj;
        this.params = params;
    }

    @Override
    public void run() {
        AppCompatActivity activity = bridge._host.activity;
        if (activity == null) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(params.optString("title"));
        builder.setMessage(params.optString("message"))
                .setCancelable(false);

        if (params.has("positive")) {
            builder.setPositiveButton(params.optString("positive"), new AlertPositiveListener(this));
        }
        if (params.has("negative")) {
            builder.setNegativeButton(params.optString("negative"), new AlertNegativeListener(this));
        }
        if (params.has("neutral")) {
            builder.setNeutralButton(params.optString("neutral"), new AlertNeutralListener(this));
        }
        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
