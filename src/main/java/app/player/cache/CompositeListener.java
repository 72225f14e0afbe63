package app.player.cache;

public final class CompositeListener implements Listener {
    @Override // app.player.cache.Listener
    public void onStart() {
        // Notifies every registered listener once and then empties the shared list, so a listener
        // that is called here is never called again.
        for (Listener listener : SystemUtils.listeners) {
            listener.onStart();
        }
        SystemUtils.listeners.clear();
    }

    @Override // app.player.cache.Listener
    public void onStop() {
        for (Listener listener : SystemUtils.listeners) {
            listener.onStop();
        }
        SystemUtils.listeners.clear();
    }
}
