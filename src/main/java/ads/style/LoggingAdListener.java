package ads.style;

import android.util.Log;

import c.i.b.e.a.c_2;
import c.i.b.e.a.l;

/**
 * The listener argument is not stored. Only errors are logged, under the "Error" tag.
 */
public class LoggingAdListener extends c_2 {
    public LoggingAdListener(AdViewLoader.Listener listener) {
    }

    @Override
    public void a(l error) {
        Log.d("Error", error.toString());
    }
}
