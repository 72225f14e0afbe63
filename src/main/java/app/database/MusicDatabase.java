/*
 * Reads the earlier playlists and tracks from a Couchbase Lite database that the constructor
 * opens. getPlaylists and tracksOf both use rowsWhere, which queries for documents whose named
 * property equals a string. Playlists are wrapped as MZDBPlaylist over a mutable copy of their
 * document, and tracks as Track over the raw property map. getDefaultPlaylist reads its document
 * directly by ID. Nothing here writes to the database.
 */
package app.database;

import android.content.Context;
import android.net.Uri;

import com.couchbase.lite.CouchbaseLite;
import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.DataSource;
import com.couchbase.lite.Database;
import com.couchbase.lite.DatabaseConfiguration;
import com.couchbase.lite.Document;
import com.couchbase.lite.Expression;
import com.couchbase.lite.MutableDocument;
import com.couchbase.lite.QueryBuilder;
import com.couchbase.lite.Result;
import com.couchbase.lite.SelectResult;

import java.util.ArrayList;
import java.util.Map;

import live.extra.model.MZDBPlaylist;

/**
 * The playlists of the app's earlier data, kept in the database "music" of the same store as the
 * other documents. A playlist is a document with TYPE "PLAYLIST", its own document ID repeated in
 * ID, and TITLE, SMALLIMAGEURI and LARGEIMAGEURI; the default playlist is the document with the ID
 * "DEFAULT_PLAYLIST". A track is a document whose PLAYLIST holds its playlist's document ID, with
 * TITLE, SUBTITLE, ARTIST, SMALLIMAGEURI, LARGEIMAGEURI, DURATION and TRACKID.
 */
public class MusicDatabase {

    public static final String NAME = "music";
    public static final String DEFAULT_PLAYLIST_ID = "DEFAULT_PLAYLIST";

    private final Database database;

    public MusicDatabase(Context context) throws CouchbaseLiteException {
        // CouchbaseLite.init has to run before any Database is opened; the database is created
        // when it does not exist yet.
        CouchbaseLite.init(context);
        database = new Database(NAME, new DatabaseConfiguration());
    }

    /** The stored playlists other than the default one, in the order they were saved. */
    public ArrayList<MZDBPlaylist> getPlaylists() throws CouchbaseLiteException {
        ArrayList<MZDBPlaylist> playlists = new ArrayList<>();
        // Only documents whose TYPE is "PLAYLIST" match, so a default playlist document without
        // that TYPE is not listed here. Each row is read back by its ID property, and a row whose
        // ID names no document is skipped.
        for (Map<String, Object> row : rowsWhere("TYPE", "PLAYLIST")) {
            Document document = database.getDocument((String) row.get("ID"));
            if (document != null) {
                playlists.add(new MZDBPlaylist(document.toMutable()));
            }
        }
        return playlists;
    }

    /** The default playlist; an empty one with its ID when none was stored. */
    public MZDBPlaylist getDefaultPlaylist() {
        Document document = database.getDocument(DEFAULT_PLAYLIST_ID);
        // When the document is absent, the empty one is built in memory only and nothing is saved.
        return new MZDBPlaylist(document != null ? document.toMutable() : new MutableDocument(DEFAULT_PLAYLIST_ID));
    }

    /** The tracks of playlist, in the order they were saved. */
    public ArrayList<Track> tracksOf(MZDBPlaylist playlist) throws CouchbaseLiteException {
        ArrayList<Track> tracks = new ArrayList<>();
        // A track points at its playlist through PLAYLIST, which is compared here with the value
        // the playlist keeps under "DOC_ID".
        for (Map<String, Object> row : rowsWhere("PLAYLIST", playlist.properties.get("DOC_ID"))) {
            tracks.add(new Track(row));
        }
        return tracks;
    }

    /** The properties of each document whose property equals value. */
    @SuppressWarnings("unchecked")
    private ArrayList<Map<String, Object>> rowsWhere(String property, String value) throws CouchbaseLiteException {
        ArrayList<Map<String, Object>> rows = new ArrayList<>();
        for (Result result : QueryBuilder.select(SelectResult.all())
                .from(DataSource.database(database))
                .where(Expression.property(property).equalTo(Expression.string(value)))
                .execute().allResults()) {
            // With SelectResult.all, each result holds one entry keyed by the database's name,
            // whose value is the document's properties; callers get that inner map.
            rows.add((Map<String, Object>) result.toMap().get(database.getName()));
        }
        return rows;
    }

    /** One stored track; a missing image gives the same placeholder as a playlist's. */
    public static class Track {

        /**
         * The query's row map, kept as is; each string getter casts its entry and gives null when
         * the entry is absent.
         */
        private final Map<String, Object> properties;

        Track(Map<String, Object> properties) {
            this.properties = properties;
        }

        public String getTitle() {
            return (String) properties.get("TITLE");
        }

        public String getSubTitle() {
            return (String) properties.get("SUBTITLE");
        }

        public String getArtist() {
            return (String) properties.get("ARTIST");
        }

        public Uri getSmallImageUri() {
            return image("SMALLIMAGEURI");
        }

        public Uri getLargeImageUri() {
            return image("LARGEIMAGEURI");
        }

        /** Milliseconds; 0 when not stored. */
        public long getDuration() {
            // Read as Number because a stored number may come back as Integer or Long; for
            // example, a stored 61000 gives 61000L.
            Number value = (Number) properties.get("DURATION");
            return value != null ? value.longValue() : 0;
        }

        /** The track's ID in the earlier data. */
        public String getTrackID() {
            return (String) properties.get("TRACKID");
        }

        private Uri image(String key) {
            String content = (String) properties.get(key);
            // A null entry becomes the placeholder URI, so the image getters never return null.
            return Uri.parse(content != null ? content : "missingart://thumbnail.example");
        }
    }
}
