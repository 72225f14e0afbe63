/*
 * Checks that TrackParser.parse reads a track's fields through a key prefix. An empty prefix reads
 * them from the object itself, and "source." reads them from its nested source object. In both
 * cases the MediaModel keeps the outer object as json.
 */
package app.media.parser;

import static org.junit.Assert.*;

import com.callarel.myplayer.player.model.MediaModel;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TrackParserTest {

    @Test
    public void readsTheBackendTrackOnItselfOrInItsSource() throws Exception {
        JSONObject track = new JSONObject("{trackId:'tone-1', title:'Tone One', subtitle:'Stand-in backend',"
                + " artist:'Stand-in', url:'track:tone-1', duration:2000}");
        MediaModel plain = TrackParser.parse(track, "");
        assertEquals("Tone One", plain.title);
        assertEquals("Stand-in backend", plain.subtitle);
        assertEquals("track:tone-1", plain.url);
        assertSame(track, plain.json);

        // The nested copy gets a changed title so that a nested read can be told apart from a flat
        // one.
        JSONObject wrapped = new JSONObject().put("source", new JSONObject(track.toString()).put("title", "Nested"));
        MediaModel nested = TrackParser.parse(wrapped, "source.");
        assertEquals("Nested", nested.title);
        assertEquals("track:tone-1", nested.url);
        assertSame(wrapped, nested.json);
    }
}
