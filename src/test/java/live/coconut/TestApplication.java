/*
 * Runs the app's Application startup with Picasso's static singleton reset by reflection, so the
 * app can install its own again, and with the billing bind action refused.
 */
package live.coconut;

import static org.robolectric.Shadows.shadowOf;

import com.squareup.picasso.Picasso;

import java.lang.reflect.Field;

/**
 * The app's Application as a new process on a device without Google Play starts it: Picasso's
 * singleton, which onCreate sets, is first cleared of an earlier test's, and the billing service
 * cannot be bound.
 */
public class TestApplication extends Application {
    @Override
    public void onCreate() {
        try {
            // The private static field is read by reflection, so a renamed field fails the test at
            // once through the AssertionError below.
            Field singleton = Picasso.class.getDeclaredField("singleton");
            singleton.setAccessible(true);
            // A null target sets the static field, wiping the instance left by an earlier test in
            // the same process.
            singleton.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // Binding any intent with this action now fails, as it does where no billing service is
        // installed.
        shadowOf(this).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
        // The superclass runs last, so its setup sees the cleared singleton and the refused bind.
        super.onCreate();
    }
}
