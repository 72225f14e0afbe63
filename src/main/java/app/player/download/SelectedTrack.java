package app.player.download;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.player.Trackable;
import c.i.b.c.g1.d_2;
import c.i.b.c.h1.g_2;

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
    public d_2.a mappedTrackInfo;


    /**
     * Any exception during lookup, such as an index out of range or a failed cast, leaves format
     * null.
     */
    public SelectedTrack(
            @NonNull d_2.a mappedTrackInfo
            , int periodIndex
            , int groupIndex
            , int trackIndex
            , int trackType
            , @NonNull g_2 dialogHelper) {
        try {
            this.periodIndex = periodIndex;
            this.groupIndex = groupIndex;
            this.trackIndex = trackIndex;
            this.mappedTrackInfo = mappedTrackInfo;
            // The indices must name an existing period, group and track.
            this.format = mappedTrackInfo.c[periodIndex].b[groupIndex].b[trackIndex];

            // 2: video track, labelled by height; 1: audio track
            if (trackType == 2)
                this.label = this.format.o + "p";
            else if (trackType == 1) {
                // dialogHelper must be a c.i.b.c.h1.a; otherwise the cast throws and format
                // becomes null.
                this.label = ((c.i.b.c.h1.a) dialogHelper).d(this.format);
            } else
                this.format = null;

        } catch (Exception e) {
            this.format = null;
            e.printStackTrace();
        }
    }

    /**
     * False for track types other than 1 and 2 and for any failed lookup.
     */
    public boolean hasFormat() {
        return this.format != null;
    }
}
