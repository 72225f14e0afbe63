package ads.pages.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.couchbase.lite.Database;
import com.couchbase.lite.DatabaseConfiguration;
import com.couchbase.lite.MutableDocument;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.database.MusicDatabase;
import live.extra.model.MZDBPlaylist;

/** The storage jobs, called as the DATABASE, DATABASE2 and OLDDATA bridges call them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DataStoreTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private static List<Map<String, Object>> doc(String docId, String type, int n) {
        Map<String, Object> document = new HashMap<>();
        document.put("docId", docId);
        document.put("type", type);
        document.put("data", Collections.singletonMap("n", n));
        return new ArrayList<>(Collections.singletonList(document));
    }

    @Test
    public void documentStoreSavesQueriesUpdatesAndDeletes() throws Exception {
        DocumentStore store = DocumentStore.Companion.create(app);
        store.saveDocuments(doc("a", "song", 1));
        Thread.sleep(2);
        List<Map<String, Object>> two = doc("b", "song", 2);
        two.addAll(doc("c", "album", 3));
        store.saveDocuments(two);

        JSONArray songs = store.queryByType("song");
        assertEquals("b", songs.getJSONObject(0).getString("docId"));
        assertEquals("a", songs.getJSONObject(1).getString("docId"));

        JSONObject created = store.queryByDocId("a").getJSONObject(0);
        Thread.sleep(2);
        store.updateData("a", Collections.singletonMap("n", 9));
        JSONObject updated = store.queryByDocId("a").getJSONObject(0);
        assertEquals(9, updated.getJSONObject("data").getInt("n"));
        assertEquals(created.getLong("create"), updated.getLong("create"));
        assertNotEquals(created.getLong("update"), updated.getLong("update"));

        store.getDatabase().inBatch(new DeleteDocumentTask(store, "b"));
        store.saveDocuments(doc("c", "song", 4));
        songs = store.queryByType("song");
        assertEquals(2, songs.length());
        assertEquals("c", songs.getJSONObject(0).getString("docId"));
        assertEquals(0, store.queryByType("album").length());
    }

    @Test
    public void databasesPerIdAreKeptApartInTheirFolders() throws Exception {
        DatabaseManager manager = DatabaseManager.Companion.create(app);
        manager.saveDocuments("one", doc("x", "song", 1));
        manager.saveDocuments("two", doc("x", "song", 2));
        Database one = manager.getDatabase("one");
        one.inBatch(new UpdateDataTask(one, "x", Collections.singletonMap("n", 5)));
        Database two = manager.getDatabase("two");
        two.inBatch(new DeleteByIdTask(two, "x"));

        JSONArray found = new JSONArray();
        one.inBatch(new QueryByTypeTask(one, "song", found));
        assertEquals(5, found.getJSONObject(0).getJSONObject("data").getInt("n"));
        found = new JSONArray();
        two.inBatch(new QueryByDocIdTask(two, "x", found));
        assertEquals(0, found.length());
        List<String> folders = Arrays.asList(new File(new DatabaseConfiguration().getDirectory()).list());
        assertTrue(folders.toString(), folders.containsAll(Arrays.asList("one.cblite2", "two.cblite2")));
    }

    @Test
    public void musicDatabaseGivesPlaylistsDefaultAndTracks() throws Exception {
        MusicDatabase music = new MusicDatabase(app);
        Database db = new Database("music", new DatabaseConfiguration());
        db.save(new MutableDocument("p1").setString("TYPE", "PLAYLIST").setString("ID", "p1").setString("TITLE", "Road"));
        db.save(new MutableDocument("t1").setString("PLAYLIST", "p1").setString("TITLE", "Song").setString("TRACKID", "42"));

        List<MZDBPlaylist> playlists = music.getPlaylists();
        assertEquals(1, playlists.size());
        assertEquals("Road", playlists.get(0).getTitle());
        MusicDatabase.Track track = music.tracksOf(playlists.get(0)).get(0);
        assertEquals("Song", track.getTitle());
        assertEquals("42", track.getTrackID());
        assertEquals(0, music.tracksOf(music.getDefaultPlaylist()).size());
    }
}
