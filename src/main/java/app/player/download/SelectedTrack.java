/*
 * Captures one track of a mapped track selection by period, group and track index, looks up its
 * Format and builds a display label. Video tracks are labelled by height plus "p", so a 720-high
 * format gives "720p"; audio tracks get a name from the track name provider. Any other track type,
 * or any exception during the lookup, leaves format null, and hasFormat reports this so callers
 * can skip the track.
 */
package app.player.download;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.player.Trackable;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.ui.DefaultTrackNameProvider;
import com.google.android.exoplayer2.ui.TrackNameProvider;

import com.google.android.exoplayer2.Format;

/**
 * Track Formats
 */
public class SelectedTrack implements Trackable {
    public int periodIndex;
    public int groupIndex;
    public int trackIndex;
    @Nullable
    public Format format;
    @Nullable
    public String label;
    @NonNull
    public MappingTrackSelector.MappedTrackInfo mappedTrackInfo;


    public SelectedTrack(
            @NonNull MappingTrackSelector.MappedTrackInfo mappedTrackInfo
            , int periodIndex
            , int groupIndex
            , int trackIndex
            , int trackType
            , @NonNull TrackNameProvider trackNameProvider) {
        try {
            this.periodIndex = periodIndex;
            this.groupIndex = groupIndex;
            this.trackIndex = trackIndex;
            this.mappedTrackInfo = mappedTrackInfo;
            // An out-of-range index throws here and is caught below, which leaves both format and
            // label null.
            this.format = mappedTrackInfo.getTrackGroups(periodIndex).get(groupIndex).getFormat(trackIndex);

            // 2: video track, labelled by height; 1: audio track
            if (trackType == C.TRACK_TYPE_VIDEO)
                this.label = this.format.height + "p";
            else if (trackType == C.TRACK_TYPE_AUDIO) {
                // trackNameProvider must be a DefaultTrackNameProvider; otherwise the cast throws and
                // format becomes null.
                this.label = ((DefaultTrackNameProvider) trackNameProvider).getTrackName(this.format);
            } else
                this.format = null;

        } catch (Exception e) {
            // Catching every Exception keeps the constructor from failing, so hasFormat is the
            // only sign that something went wrong.
            this.format = null;
            e.printStackTrace();
        }
    }

    public boolean hasFormat() {
        return this.format != null;
    }
}
