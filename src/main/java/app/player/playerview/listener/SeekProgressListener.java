/*
 * Seek bar listener for the player view. While the user drags, it updates the elapsed and total
 * time labels and flags the activity as tracking; when the drag ends, it seeks the shared
 * controller.
 */
package app.player.playerview.listener;

import android.text.format.DateUtils;
import android.widget.SeekBar;

import app.player.controller.PlayerController;

import live.coconut.player.playerview.MusicPlayerViewActivity;

public class SeekProgressListener implements SeekBar.OnSeekBarChangeListener {
    public final MusicPlayerViewActivity activity;

    public SeekProgressListener(MusicPlayerViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
            // Progress and max are in milliseconds, and dividing by 1000 gives seconds, so
            // progress 75000 shows as 01:15.
            activity.startTimeView.setText(DateUtils.formatElapsedTime(progress / 1000));
            activity.endTimeView.setText(DateUtils.formatElapsedTime((long) (seekBar.getMax() / 1000)));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        activity.tracking = true;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // The flag is cleared before seeking, and seekTo gets the final progress in the same
        // millisecond units.
        activity.tracking = false;
        PlayerController.InstanceHolder.instance.seekTo(seekBar.getProgress());
    }
}
