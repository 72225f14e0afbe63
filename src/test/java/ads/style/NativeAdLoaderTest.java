/*
 * Loads native ads through NativeAdLoader and checks what ends up in the app's template views. The
 * Google path fills a StyledNativeAdView and keeps the ad in nativeAdRef. The Facebook path
 * inflates a child into a NativeAdLayout and records the ad in the static loadedAds map, keyed by
 * that layout. Loading finishes off the test thread, so each test polls with runUntil until the
 * view or the map shows the ad. The Facebook test then destroys its screen to check that the ad
 * tied to it is dropped and invalidated.
 */
package ads.style;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdLayout;
import com.media.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Native ads load through NativeAdLoader into the app's template views. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class NativeAdLoaderTest {

    /**
     * JUnit builds a new test instance for each test, so every test gets its own set-up Activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** Runs the main looper (and waits for the loader's background task) until done holds. */
    private static void runUntil(BooleanSupplier done) throws InterruptedException {
        // This runs at most 300 rounds of a 5 ms sleep plus 20 ms of looper time, which is about
        // 1.5 s of real time and 6 s of simulated time. It never asserts, so a supplier that is
        // always false simply uses up the whole budget.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    @Test
    public void googleAdShowsItsTextsInTheStyledView() throws Exception {
        StyledNativeAdView view = new StyledNativeAdView(activity, R.layout.gnt_small_template_view);
        NativeAdLoader.loadGoogleNativeAd(activity, "native-unit", view);
        // nativeAdRef stays null until the load has bound an ad, so a non-null value is the signal
        // to stop waiting.
        runUntil(() -> view.nativeAdRef != null);

        assertNotNull(view.nativeAdRef.get());
        assertEquals("Test ad", ((TextView) view.findViewById(R.id.primary)).getText().toString());
        assertEquals("This is a placeholder ad.", ((TextView) view.findViewById(R.id.body)).getText().toString());
        assertEquals("Open", ((TextView) view.findViewById(R.id.cta)).getText().toString());
        assertNotNull(((ImageView) view.findViewById(R.id.icon)).getDrawable());

        // A view that holds an ad binds it again instead of asking for another.
        Object bound = view.nativeAdRef.get();
        // No wait follows this call, so assertSame checks the bound reference as soon as the call
        // returns.
        NativeAdLoader.loadGoogleNativeAd(activity, "native-unit", view);
        assertSame(bound, view.nativeAdRef.get());
    }

    @Test
    public void googleAdWithoutUnitIdLeavesTheViewEmpty() throws Exception {
        StyledNativeAdView view = new StyledNativeAdView(activity);
        NativeAdLoader.loadGoogleNativeAd(activity, "", view);
        // No event marks a load that never starts, so the test waits out the full budget before
        // checking that nothing was bound.
        runUntil(() -> false);
        assertNull(view.nativeAdRef);
    }

    @Test
    public void facebookAdFillsItsLayoutUntilItsScreenCloses() throws Exception {
        ActivityController<AppCompatActivity> screen = Robolectric.buildActivity(AppCompatActivity.class).setup();
        NativeAdLayout layout = new NativeAdLayout(screen.get());
        NativeAdLoader.loadFacebookNativeAd(screen.get(), "fb-native-unit", layout);
        runUntil(() -> NativeAdLoader.loadedAds.get(layout) != null);

        ViewGroup adView = (ViewGroup) layout.getChildAt(0);
        assertEquals("Test ad", ((TextView) adView.findViewById(R.id.native_ad_title)).getText().toString());
        assertEquals("Sponsored", ((TextView) adView.findViewById(R.id.native_ad_sponsored_label)).getText().toString());
        assertEquals("Open", ((TextView) adView.findViewById(R.id.native_ad_call_to_action)).getText().toString());
        // A single child in the choices container means the loader added exactly one ad-choices
        // view.
        assertEquals(1, ((ViewGroup) adView.findViewById(R.id.ad_choices_container)).getChildCount());

        NativeAd ad = NativeAdLoader.loadedAds.get(layout);
        // The ad is read from the map before the destroy, because afterwards the layout's entry is
        // gone and only this reference can show that the ad was invalidated.
        screen.destroy();
        assertNull(NativeAdLoader.loadedAds.get(layout));
        assertTrue(ad.isAdInvalidated());
    }
}
