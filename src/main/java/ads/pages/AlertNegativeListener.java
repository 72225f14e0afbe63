/*
 * Negative-button handler for AlertDialogTask: it loads the screen id in params.negativeAction
 * through the bridge's host, then cancels the dialog.
 */
package ads.pages;

import android.content.DialogInterface;

public class AlertNegativeListener implements DialogInterface.OnClickListener {

    public final AlertDialogTask task;

    public AlertNegativeListener(AlertDialogTask innerTask) {
        task = innerTask;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        task.bridge._host.loadScreen(task.params.optString("negativeAction"));
        dialog.cancel();
    }
}
