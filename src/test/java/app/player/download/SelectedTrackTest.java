/*
 * Checks how SelectedTrack derives a format and a label for a track position in MappedTrackInfo. A
 * MappingTrackSelector subclass that selects nothing is used only to run the library's own mapping
 * of three single-format groups onto video, audio and text renderers, which the library numbers 2,
 * 1 and 3. SelectedTrack is then built on several positions with a DefaultTrackNameProvider to
 * show which positions yield a label and which yield no format.
 */
package app.player.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.res.Resources;
import android.util.Pair;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.RendererCapabilities;
import com.google.android.exoplayer2.RendererConfiguration;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.ui.DefaultTrackNameProvider;
import com.google.android.exoplayer2.util.MimeTypes;
import com.media.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The labels of the player's track choices: height for video, track name for audio. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SelectedTrackTest {

    /**
     * A minimal renderer that reports FORMAT_HANDLED only for formats whose MIME type maps to its
     * own track type, so the mapping puts each group on the matching renderer and nowhere else.
     */
    private static RendererCapabilities renderer(int trackType) {
        return new RendererCapabilities() {
            public String getName() { return "r" + trackType; }
            public int getTrackType() { return trackType; }
            public int supportsFormat(Format format) {
                return RendererCapabilities.create(MimeTypes.getTrackType(format.sampleMimeType) == trackType
                        ? FORMAT_HANDLED : FORMAT_UNSUPPORTED_TYPE);
            }
            // Every group holds a single format, so adaptation support is never consulted in a way
            // that matters.
            public int supportsMixedMimeTypeAdaptation() { return ADAPTIVE_NOT_SUPPORTED; }
        };
    }

    @Test
    public void labelsVideoByHeightAndAudioByTrackNameOthersHaveNoFormat() throws Exception {
        // At 1280 x 720 the video label is derived from the height alone, giving "720p".
        Format video = new Format.Builder().setSampleMimeType(MimeTypes.VIDEO_H264).setWidth(1280).setHeight(720).build();
        // Two channels make DefaultTrackNameProvider name the track as stereo.
        Format audio = new Format.Builder().setSampleMimeType(MimeTypes.AUDIO_AAC).setChannelCount(2).build();
        Format text = new Format.Builder().setSampleMimeType(MimeTypes.TEXT_VTT).build();
        MappedTrackInfoCapture selector = new MappedTrackInfoCapture();
        // The base class builds MappedTrackInfo before calling the overridden selectTracks, and
        // the returned result carries it in info. The renderer order makes video index 0, audio
        // index 1 and text index 2.
        MappingTrackSelector.MappedTrackInfo info = (MappingTrackSelector.MappedTrackInfo) selector.selectTracks(new RendererCapabilities[] {renderer(2), renderer(1), renderer(3)},
                new TrackGroupArray(new TrackGroup(video), new TrackGroup(audio), new TrackGroup(text)),
                new MediaSource.MediaPeriodId(new Object()), Timeline.EMPTY).info;
        Resources res = RuntimeEnvironment.getApplication().getResources();
        DefaultTrackNameProvider names = new DefaultTrackNameProvider(res);

        // Video position on renderer 0 with the video type: the label is the height followed by
        // "p".
        assertEquals("720p", new SelectedTrack(info, 0, 0, 0, 2, names).label);
        SelectedTrack audioTrack = new SelectedTrack(info, 1, 0, 0, 1, names);
        // The format is the same instance that was put into the audio TrackGroup.
        assertEquals(audio, audioTrack.format);
        assertEquals(res.getString(R.string.exo_track_stereo), audioTrack.label);
        // The text renderer's position yields no format, whatever track it holds.
        assertFalse(new SelectedTrack(info, 2, 0, 0, 3, names).hasFormat());
        // An index past the single group mapped to the audio renderer yields no format.
        assertFalse(new SelectedTrack(info, 1, 5, 0, 1, names).hasFormat());
        // With a lambda name provider instead of a DefaultTrackNameProvider, the same valid audio
        // position reports no format.
        assertFalse(new SelectedTrack(info, 1, 0, 0, 1, format -> "plain").hasFormat());
    }

    /** A track selector that only maps the tracks to the renderers. */
    private static final class MappedTrackInfoCapture extends MappingTrackSelector {
        /**
         * Selects nothing: every renderer gets a null configuration and a null selection, so only
         * the mapping computed by the base class matters.
         */
        @Override
        protected Pair<RendererConfiguration[], ExoTrackSelection[]> selectTracks(MappedTrackInfo info,
                int[][][] formatSupport, int[] mixedMimeTypeAdaptationSupport,
                MediaSource.MediaPeriodId periodId, Timeline timeline) {
            // The arrays must match the renderer count, here 3, or the base class rejects the
            // result.
            int count = info.getRendererCount();
            return Pair.create(new RendererConfiguration[count], new ExoTrackSelection[count]);
        }
    }
}
