/*
 * Runnable that ends the pull-to-refresh spinner on the Tangram activity and then renders the JSON
 * from a loaded response.
 */
package app.tangram.view;

import app.api.command.DemoApi;

import live.coconut.react567.TangramActivity;

public class RefreshLoadRunnable implements Runnable {
    public final TangramActivity activity;
    public final DemoApi.DemoResponse item;

    public RefreshLoadRunnable(TangramActivity activity, DemoApi.DemoResponse item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void run() {
        // The spinner is stopped first, so it is cleared even if renderJson throws.
        this.activity.swipeRefreshLayout.setRefreshing(false);
        this.activity.renderJson(this.item.json);
    }
}
