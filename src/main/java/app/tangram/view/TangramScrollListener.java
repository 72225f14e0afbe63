/*
 * Scroll listener that notifies the Tangram activity's engine after every RecyclerView scroll,
 * once the base handler has run.
 */
package app.tangram.view;

import androidx.recyclerview.widget.RecyclerView;

import live.coconut.react567.TangramActivity;

public class TangramScrollListener extends RecyclerView.OnScrollListener {
    public final TangramActivity activity;

    public TangramScrollListener(TangramActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        // Called for every scroll callback, including ones where dx and dy are both zero.
        this.activity.engine.onScrolled();
    }
}
