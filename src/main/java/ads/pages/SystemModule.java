package ads.pages;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import live.coconut.Application;

/**
 * System settings the native modules share: for now the app's shared preferences.
 */
public class SystemModule {

    /** The app's shared preferences (where the install referrer is kept under DSP_NDDTD). */
    public static class PreferencesHolder {

        public static SharedPreferences getPreferences() {
            return PreferenceManager.getDefaultSharedPreferences(Application.instance);
        }
    }
}
