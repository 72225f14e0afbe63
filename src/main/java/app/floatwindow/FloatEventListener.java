/*
 * Callbacks from a floating window to its owner; each call passes the window itself, so one
 * listener can serve several windows.
 */
package app.floatwindow;

/**
 * What a FloatWindowBase tells its owner (FloatWindowManager): shown, moved, dismissed, and the
 * actions of its controls (FloatWindowBase.actionClose for the close button, 1 for a tap).
 */
public interface FloatEventListener {
    void onShown(FloatWindowBase floatWindowBase);

    void onMoved(FloatWindowBase floatWindowBase, int x, int y);

    void onDismissed(FloatWindowBase floatWindowBase);

    void onAction(FloatWindowBase floatWindowBase, int action);
}
