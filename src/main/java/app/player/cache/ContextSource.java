package app.player.cache;

/**
 * Something that holds a Context (ContextHolder).
 */
public interface ContextSource {
}
