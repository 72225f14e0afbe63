/*
 * Holds the sleep countdown's shared state, which SleepCountDownTimer reads and updates from its
 * callbacks.
 */
package app.sleeptimer;

import android.content.Context;
import android.os.CountDownTimer;

public class SleepTimer {

    public CountDownTimer timer;

    public boolean running;

    public TimerListener listener;

    public long initialMillis = 0;

    public long remainingMillis = 0;

    public boolean finished = false;

    public Context context;




    public SleepTimer(Context ctx) {
        this.context = ctx;
    }



    /**
     * Does nothing until a timer is set; finished is raised before onFinish is called directly so
     * the leftover time is kept, and the listener is cleared only after that call has reached it.
     */
    public void stop() {
        if (this.timer != null) {
            this.running = false;
            this.finished = true;
            this.timer.onFinish();
            this.timer.cancel();
            this.listener = null;
        }
    }

    public interface TimerListener {
        /** The countdown ended (millis 0) or was stopped (millis: the time it had left). */
        void onFinish(SleepTimer timer, long millis);
    }



}
