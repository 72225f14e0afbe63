/*
 * Passes every scroll of a bottom sheet's list on to its controller's engine, whatever its size.
 */
package live.coconut.player.playerview;

import androidx.recyclerview.widget.RecyclerView;

import app.player.playerview.listener.TangramController;

/**
 * Forwards every scroll of a bottom sheet's list to its controller's engine, as
 * TangramScrollListener does for the activity's.
 */
public class BottomSheetScrollListener extends RecyclerView.OnScrollListener {
    public final TangramController controller;

    public BottomSheetScrollListener(TangramController controller) {
        this.controller = controller;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        // dx and dy are not passed on: the engine is only told that a scroll happened, not by how
        // much.
        this.controller.getEngine().onScrolled();
    }
}
