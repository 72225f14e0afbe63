package app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import live.coconut.Application;

/**
 * Hands the screen turning on or off, and the user unlocking it, to the screen host as the keys
 * onScreenOn, onScreenOff and onUserPresent (Application.sendMessage).
 */
public class ScreenStateReceiver extends BroadcastReceiver {

    private final Application application;

    public ScreenStateReceiver(Application application) {
        this.application = application;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (Intent.ACTION_SCREEN_ON.equals(action)) {
            Application.sendMessage(application, "onScreenOn");
        } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
            Application.sendMessage(application, "onScreenOff");
        } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
            Application.sendMessage(application, "onUserPresent");
        }
    }
}
