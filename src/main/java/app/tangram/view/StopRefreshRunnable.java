/*
 * Runnable that only stops the Tangram activity's pull-to-refresh spinner, without rendering
 * anything.
 */
package app.tangram.view;

import live.coconut.react567.TangramActivity;

public class StopRefreshRunnable implements Runnable {
    public final TangramActivity activity;

    public StopRefreshRunnable(TangramActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.swipeRefreshLayout.setRefreshing(false);
    }
}
