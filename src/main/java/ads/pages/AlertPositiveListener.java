/*
 * Positive-button handler for AlertDialogTask: it loads the screen id in params.positiveAction
 * through the bridge's host, then cancels the dialog.
 */
package ads.pages;

import android.content.DialogInterface;

public class AlertPositiveListener implements DialogInterface.OnClickListener {

    public final AlertDialogTask task;

    public AlertPositiveListener(AlertDialogTask innerTask) {
        task = innerTask;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        task.bridge._host.loadScreen(task.params.optString("positiveAction"));
        dialog.cancel();
    }
}
