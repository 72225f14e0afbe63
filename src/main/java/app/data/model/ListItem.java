package app.data.model;

/**
 * An entry of the app's lists (a playlist, a track, ...); getItemType tells the kinds apart.
 */
public abstract class ListItem {

    /** The kind of entry, one number for each subclass. */
    public abstract int getItemType();
}
