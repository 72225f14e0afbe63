/*
 * Calls every method of the real iab v3 BillingProcessor with no billing service present and
 * checks that each one fails or returns nothing. The processor is built and initialized the way
 * the NATIVE bridge does it, and then installed in the static BillingManager.billingProcessor.
 * BillingManager.INSTANCE serves as both the processor's handler and the object under test for
 * isPurchaseSupported and handleActivityResult. The main looper is idled after initialize so that
 * any posted callbacks run before the checks.
 */
package ads.pages.model;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.anjlab.android.iab.v3.BillingProcessor;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Billing through the real iab v3 library with the processor made as the NATIVE bridge makes it:
 * Google Play's billing service is absent here, so every call answers unpaid or unavailable.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BillingManagerTest {

    @After
    public void forgetProcessor() {
        // The processor is static, so it is cleared here and never reaches a later test.
        BillingManager.billingProcessor = null;
    }

    @Test
    public void everyCallAnswersUnpaidWithoutTheBillingService() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The merchant id is null; BillingManager.INSTANCE receives the processor's callbacks.
        BillingProcessor processor = BillingProcessor.newBillingProcessor(activity.getApplicationContext(),
                "YOUR_BASE64_LICENSE_KEY", null, BillingManager.INSTANCE);
        processor.initialize();
        BillingManager.billingProcessor = processor;
        // Runs any callbacks the initialization posted to the main thread before the checks below.
        shadowOf(Looper.getMainLooper()).idle();

        // The billing service never binds, so the processor stays uninitialized and every call
        // below answers false or null.
        assertFalse(processor.isInitialized());
        assertFalse(BillingManager.INSTANCE.isPurchaseSupported(activity));
        assertFalse(processor.purchase(activity, "premium"));
        assertFalse(processor.subscribe(activity, "monthly"));
        assertFalse(processor.consumePurchase("premium"));
        assertFalse(processor.isSubscribed("monthly"));
        assertNull(processor.getPurchaseListingDetails("premium"));
        assertNull(processor.getSubscriptionListingDetails("monthly"));
        // A purchase flow's result (the library's request code) finds nothing to complete.
        assertFalse(BillingManager.INSTANCE.handleActivityResult(32459, Activity.RESULT_OK, null));
    }
}
