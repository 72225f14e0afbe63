package app.player.cache;

public final class CompositeListener implements Listener {
    @Override // app.player.cache.Listener
    public void onGranted() {
        // Notifies every registered listener once and then empties the shared list, so a listener
        // that is called here is never called again.
        for (Listener listener : SystemUtils.listeners) {
            listener.onGranted();
        }
        SystemUtils.listeners.clear();
    }

    @Override // app.player.cache.Listener
    public void onDenied() {
        for (Listener listener : SystemUtils.listeners) {
            listener.onDenied();
        }
        SystemUtils.listeners.clear();
    }
}
