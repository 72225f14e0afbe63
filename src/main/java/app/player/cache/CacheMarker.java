package app.player.cache;

/**
 * Empty marker interface that declares no members.
 */
public interface CacheMarker {
}
