package app.player.cache;

import android.content.Context;

/**
 * Stores the given context as passed; it does not swap in the application context.
 */
public final class ContextHolder implements ContextSource {
    public final Context context;

    public ContextHolder(Context context) {
        this.context = context;
    }
}
