/*
 * Lets the user pick hours and minutes and start or stop the sleep timer shared through
 * PlayerController. The Start branch works out the duration, marks the timer running, swaps the
 * picker wrapper for the countdown text, announces the start with a local broadcast and replaces
 * any existing countdown. A TimerCallbackHolder is registered as the timer's listener and holds
 * the views weakly. When the timer reports zero, it pauses playback and brings the pickers back.
 * If the controller has no timer, the screen closes at once.
 */
package live.coconut.sleeptimer.ui;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.player.controller.PlayerController;
import app.sleeptimer.SleepCountDownTimer;
import app.sleeptimer.SleepTimer;

import com.callarel.myplayer.player.act.BaseMusicActivity;

import java.lang.ref.WeakReference;

import live.coconut.sleeptimer.view.NumberPickerView;
import com.media.app.R;

public class SleepTimerActivity extends BaseMusicActivity {
    public NumberPickerView minutePicker;
    public NumberPickerView hourPicker;
    public TextView countdownView;
    public Button actionButton;
    public LinearLayout timerWrapper;

    /**
     * Assigned after the click listener is attached. This works because clicks can only arrive
     * once onCreate has returned.
     */
    public SleepTimer timer;



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sleep_timer);
        minutePicker = findViewById(R.id.pickerMin);
        hourPicker = findViewById(R.id.pickerHours);
        countdownView = findViewById(R.id.tvTimerCountdown);
        actionButton = findViewById(R.id.btnAction);
        timerWrapper = findViewById(R.id.timerWrapper);
        View imageBack = findViewById(R.id.ivBack);

        imageBack.setOnClickListener(view -> onBackPressed());


        // Hours range 0–23 and minutes 0–59, with a default of 1 h 30 min.
        hourPicker.setMinValue(0);
        hourPicker.setMaxValue(23);
        hourPicker.setValue(1);

        minutePicker.setMinValue(0);
        minutePicker.setMaxValue(59);
        minutePicker.setValue(30);

        stylePicker(hourPicker);
        stylePicker(minutePicker);

        hourPicker.setOnValueChangedListener((picker, oldVal, newVal) -> {
        });

        minutePicker.setOnValueChangedListener((picker, oldVal, newVal) -> {
        });

        // One holder serves both a new start and a timer that was already running when this screen
        // opened.
        TimerCallbackHolder timerCallbackHolder = new TimerCallbackHolder(actionButton, timerWrapper, countdownView);
        actionButton.setOnClickListener(v -> {

            // Stopping hands off to timer.stop() and then restores the picker view here, not
            // through the listener.
            if (timer.running) {
                timer.stop();
                actionButton.setText("Start");
                timerWrapper.setVisibility(View.VISIBLE);
                countdownView.setVisibility(View.GONE);
            } else {


                // Example: 1 h and 30 min gives 1×3,600,000 + 30×60,000 = 5,400,000 ms. The casts
                // make the arithmetic run in long.
                long countDownMillis = ((long) hourPicker.getValue() * 3600 * 1000) + ((long) minutePicker.getValue() * 60 * 1000);
                // Both fields start equal; remainingMillis is then sent as the "time" extra of the
                // broadcast.
                timer.remainingMillis = timer.initialMillis = countDownMillis;
                timer.listener = timerCallbackHolder;
                timer.running = true;
                // switch the screen to its running state
                if (timer.listener != null) {
                    // The cast holds because the listener was set to the holder two lines above;
                    // its views may already be gone, so each is null-checked.
                    TimerCallbackHolder holder = (TimerCallbackHolder) timer.listener;
                    if (holder.buttonRef.get() != null)
                        holder.buttonRef.get().setText("Stop");
                    if (holder.layoutRef.get() != null)
                        holder.layoutRef.get().setVisibility(View.GONE);
                    if (holder.countdownRef.get() != null)
                        holder.countdownRef.get().setVisibility(View.VISIBLE);
                }

                Intent intent = new Intent("TIMER_STARTED");
                intent.putExtra("time", timer.remainingMillis);
                LocalBroadcastManager.getInstance(timer.context).sendBroadcast(intent);


                // Any earlier countdown is cancelled first, so only one counts down into the
                // shared timer.
                if (timer.timer != null) {
                    timer.timer.cancel();
                    timer.timer = null;
                }
                timer.timer = new SleepCountDownTimer(timer, countDownMillis, 500).start();

            }


        });


        timer = PlayerController.InstanceHolder.instance.getSleepTimer();

        if (timer != null) {
            // Re-pointing the listener here means a timer started from an earlier screen now
            // updates this screen's views.
            timer.listener = timerCallbackHolder;
            if (timer.running) {
                actionButton.setText("Stop");
                timerWrapper.setVisibility(View.GONE);
                countdownView.setVisibility(View.VISIBLE);
            } else {
                actionButton.setText("Start");
                timerWrapper.setVisibility(View.VISIBLE);
                countdownView.setVisibility(View.GONE);
            }
        } else {
            // Without a shared timer the screen cannot work, so it closes.
            finish();
        }

    }


    /**
     * Gives both wheels the same look: white text, a transparent divider, five visible rows and
     * wrap-around scrolling.
     */
    public final void stylePicker(NumberPickerView picker) {

        // set divider color to transparent
        picker.setDividerColor(ContextCompat.getColor(this, R.color.transparent));
        picker.setSelectedTextColor(ContextCompat.getColor(this, R.color.white));
        picker.setSelectedTextSize(R.dimen.font_28);
        picker.setTextColor(ContextCompat.getColor(this, R.color.white));
        picker.setTextSize(R.dimen.font_22);
        picker.setTypeface(Typeface.create("roboto", Typeface.BOLD));
        picker.setWheelItemCount(5);
        picker.setLineSpacingMultiplier(1.6f);
        picker.setFadingEdgeEnabled(true);
        picker.setScrollerEnabled(true);
        picker.setWrapSelectorWheel(true);

    }


    /**
     * Weak references let the views be collected after the screen is gone, even though the shared
     * timer keeps this holder.
     */
    public static class TimerCallbackHolder implements SleepTimer.TimerListener {
        public WeakReference<Button> buttonRef;
        public WeakReference<LinearLayout> layoutRef;
        public WeakReference<TextView> countdownRef;



        public TimerCallbackHolder(Button button, LinearLayout wrapLayout, TextView countdownText) {
            this.buttonRef = new WeakReference<>(button);
            this.layoutRef = new WeakReference<>(wrapLayout);
            this.countdownRef = new WeakReference<>(countdownText);

        }

        @Override
        public void onFinish(SleepTimer timer, long millis) {
            // Only a report of zero ms left counts as completion; any other value is ignored.
            if (millis == 0) {


                PlayerController.InstanceHolder.instance.pause();

                if (buttonRef.get() != null)
                    buttonRef.get().setText("Start");
                if (layoutRef.get() != null)
                    layoutRef.get().setVisibility(View.VISIBLE);
                if (countdownRef.get() != null)
                    countdownRef.get().setVisibility(View.GONE);

            }
        }

    }

}
