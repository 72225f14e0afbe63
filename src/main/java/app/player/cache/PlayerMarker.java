package app.player.cache;

/**
 * Told what a floating window does: shown, touched, dragged (onMoved with the window's new
 * position) and dismissed. AnimatorEndListener casts values of this type to FloatWindow.Listener.
 */
public interface PlayerMarker {
    void onShown();

    void onMoved(int x, int y);

    void onDismissed();

    void onMoveStart();

    void onMoveEnd();

    void onTouchDown();

    void onTouchUp();
}
