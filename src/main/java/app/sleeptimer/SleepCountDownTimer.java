/*
 * Drives a SleepTimer's countdown. On each tick it shows the remaining time as hours, minutes and
 * seconds in the callback holder's text view when one is available, broadcasts it locally as
 * TIMER_COUNTDOWN and lowers the timer's remainingMillis. On finish it settles the final remaining
 * time, clears the running flag, notifies the listener and broadcasts TIMER_FINISHED. All state is
 * read from and written to the shared SleepTimer, not kept here.
 */
package app.sleeptimer;

import android.content.Intent;
import android.os.CountDownTimer;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import live.coconut.sleeptimer.ui.SleepTimerActivity;

public class SleepCountDownTimer extends CountDownTimer {
    public final SleepTimer sleepTimer;

    public SleepCountDownTimer(SleepTimer sleeptimer, long initialTime, long interval) {
        super(initialTime, interval);
        this.sleepTimer = sleeptimer;
    }

    @Override // android.os.CountDownTimer
    public void onFinish() {
        // A finished flag raised by SleepTimer.stop keeps the leftover time, while a natural end
        // zeroes it; the flag is then cleared for the next run.
        if (!this.sleepTimer.finished) {
            this.sleepTimer.remainingMillis = 0L;
        }
        this.sleepTimer.finished = false;
        this.sleepTimer.running = false;
        SleepTimer.TimerListener callback = this.sleepTimer.listener;
        if (callback != null) {
            ((SleepTimerActivity.TimerCallbackHolder) callback).onFinish(this.sleepTimer, this.sleepTimer.remainingMillis);
        }
        Intent intent = new Intent("TIMER_FINISHED");
        intent.putExtra("time", this.sleepTimer.remainingMillis);
        LocalBroadcastManager.getInstance(this.sleepTimer.context).sendBroadcast(intent);
    }

    @Override // android.os.CountDownTimer
    public void onTick(long l) {


        SleepTimer.TimerListener callback = this.sleepTimer.listener;

        if (callback != null) {
            SleepTimerActivity.TimerCallbackHolder holder = (SleepTimerActivity.TimerCallbackHolder) callback;
            if (holder.countdownRef.get() != null) {
                TextView view = holder.countdownRef.get();
                // The shown time comes from remainingMillis, not the tick argument; for example,
                // 3,725,000 ms gives 3725 s, which is 1 hour, 2 minutes and 5 seconds, shown as
                // 01:02:05, and under an hour the hours field is a fixed 00.
                long remaining = this.sleepTimer.remainingMillis;
                String text;
                if (remaining < 0L) {
                    text = "00:00:00";
                } else {
                    long totalSeconds = remaining / 1000L;
                    long hours = totalSeconds / 3600L;
                    long rest = totalSeconds % 3600L;
                    long minutes = rest / 60L;
                    long seconds = rest % 60L;
                    text = hours > 0L ? String.format("%02d:%02d:%02d", Long.valueOf(hours), Long.valueOf(minutes), Long.valueOf(seconds))
                            : String.format("00:%02d:%02d", Long.valueOf(minutes), Long.valueOf(seconds));
                }
                view.setText(text);
            }
        }


        Intent intent = new Intent("TIMER_COUNTDOWN");
        intent.putExtra("time", this.sleepTimer.remainingMillis);
        LocalBroadcastManager.getInstance(this.sleepTimer.context).sendBroadcast(intent);
        this.sleepTimer.running = true;


        // Each tick subtracts 500 ms from the shared value only after it has been shown and
        // broadcast.
        this.sleepTimer.remainingMillis -= 500L;


    }


}
