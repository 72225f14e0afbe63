package ads.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Looper;
import android.graphics.drawable.BitmapDrawable;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import ads.pages.model.provider.AdProvider;
import ads.style.NativeAdLoader;
import app.ads.AdManager;
import app.ads.AdManager2;
import ads.style.StyledNativeAdView;
import com.facebook.ads.NativeAdLayout;
import com.media.app.R;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;


import live.coconut.Application;

/** NATIVE's jobs and the screen's cells, run from the screen's script. */
@RunWith(RobolectricTestRunner.class)
@Config(application = DataBridgesTest.App.class, qualifiers = "w400dp-h1600dp")
public class ScreenJobsTest extends ScreenHarness {

    /** The text of the first TextView under view, depth first. */
    private static String text(android.view.View view) {
        if (view instanceof TextView) return ((TextView) view).getText().toString();
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                String t = text(((android.view.ViewGroup) view).getChildAt(i));
                if (t != null) return t;
            }
        }
        return null;
    }

    @Test
    public void billingAnswersUnpaidThroughFailActionsAndCodes() throws Exception {
        act("NATIVE.PURCHASE('premium', 'PAID', 'UNPAID'); NATIVE.SUBSCRIBE('monthly', 'SUBSCRIBED', 'UNSUBSCRIBED');"
                + "NATIVE.CONSUMEPURCHASE('premium', 'CONSUMED', 'UNCONSUMED'); NATIVE.IS_SUBSCRIBED('monthly', 'SUBSCRIBER', 'NO.SUBSCRIBER');"
                + "NATIVE.PURCHASE(null, 'PAID', 'NO.PRODUCT');"
                + "log(NATIVE.GET_PURCHASE_DETAILS(null), NATIVE.GET_SUBSCRIBE_DETAILS(null), NATIVE.GET_SUBSCRIBE_DETAILS('monthly'), NATIVE.GET_PURCHASE_DETAILS('premium'));");
        JSONArray log = log(6);
        assertEquals("[{\"code\":-2},{\"code\":-2},{\"code\":-1},null]", log.getJSONArray(0).toString());
        String[] ends = {"UNPAID", "UNSUBSCRIBED", "UNCONSUMED", "NO.SUBSCRIBER", "NO.PRODUCT"};
        for (int i = 0; i < ends.length; i++) {
            assertEquals("[\"screen\",\"" + ends[i] + "\"]", log.getJSONArray(i + 1).toString());
        }
        // The purchase and the subscription each showed the hud while they started.
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        for (Dialog hud : ShadowDialog.getShownDialogs()) {
            assertEquals("Please wait", text(hud.findViewById(android.R.id.content)));
            assertFalse(hud.isShowing());
        }
    }

    @Test
    public void shareOffersTheAppsWithTheExtrasOrOpensTheNoAppScreen() throws Exception {
        String share = "NATIVE.SHARE({title: 'Send', extras: {'android.intent.extra.TEXT': 'Hi', n: 3, tags: ['a', 'b']}, noappfound: 'NOAPP'});";
        act(share);
        assertEquals("[[\"screen\",\"NOAPP\"]]", log(1).toString());
        assertNull(shadowOf(Application.instance).getNextStartedActivity());

        // An app that sends text is installed.
        ComponentName mailer = new ComponentName("mail.app", "mail.app.Send");
        IntentFilter sends = new IntentFilter(Intent.ACTION_SEND);
        sends.addCategory(Intent.CATEGORY_DEFAULT);
        sends.addDataType("text/plain");
        shadowOf(Application.instance.getPackageManager()).addActivityIfNotPresent(mailer);
        shadowOf(Application.instance.getPackageManager()).addIntentFilterForActivity(mailer, sends);
        act(share);
        until(() -> shadowOf(Application.instance).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(Application.instance).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Send", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        assertEquals("Hi", sent.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(3, sent.getIntExtra("n", 0));
        assertEquals("[a, b]", java.util.Arrays.toString(sent.getStringArrayExtra("tags")));
    }

    @Test
    public void openUrlViewsIt() {
        act("NATIVE.OPEN_URL('https://example.com/a')");
        until(() -> shadowOf(Application.instance).peekNextStartedActivity() != null);
        Intent view = shadowOf(Application.instance).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/a", view.getDataString());
    }

    @Test
    public void hideKeyboardHidesIt() {
        android.view.inputmethod.InputMethodManager keyboard = (android.view.inputmethod.InputMethodManager)
                activity.getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
        keyboard.showSoftInput(activity.recyclerView, 0);
        act("NATIVE.HIDE_KEYBOARD()");
        until(() -> !shadowOf(keyboard).isSoftInputVisible());
        assertEquals(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN,
                activity.getWindow().getAttributes().softInputMode & android.view.WindowManager.LayoutParams.SOFT_INPUT_MASK_STATE);
    }

    @Test
    public void progressHudShowsItsTitleUntilHidden() {
        act("NATIVE.SHOW_PROGESS_HUD(true, 'Loading')");
        until(() -> ShadowDialog.getLatestDialog() != null);
        Dialog hud = ShadowDialog.getLatestDialog();
        assertTrue(hud.isShowing());
        assertEquals("Loading", text(hud.findViewById(android.R.id.content)));
        act("NATIVE.SHOW_PROGESS_HUD(false, null)");
        until(() -> !hud.isShowing());
    }

    @Test
    public void dataIsOneObjectSharedByTheScreenAndPlayerScripts() throws Exception {
        act("NATIVE.DATA().liked = 3; log(NATIVE.DATA().liked)");
        assertEquals(3, log(1).getJSONArray(0).getInt(0));
        // The player's script context reads and changes it; the screen's sees the change.
        app.api.command.PlayerApi.PlayerResponse[] answer = new app.api.command.PlayerApi.PlayerResponse[1];
        host.getCardEngine().request(java.util.Collections.singletonMap("id", "DATA"), r -> answer[0] = r);
        until(() -> answer[0] != null);
        assertEquals("3", answer[0].url);
        act("log(NATIVE.DATA().liked, NATIVE.DATA().played)");
        assertEquals("[4,true]", log(2).getJSONArray(1).toString());
    }

    /** The native view of the cell at position on the screen. */
    private android.view.View cell(int position) {
        return ((android.view.ViewGroup) activity.recyclerView.getChildAt(position)).getChildAt(0);
    }

    @Test
    public void typingFillsTheBoundCardAndEnterSendsTheText() throws Exception {
        EditText input = (EditText) cell(0);
        input.setText("abc");
        assertEquals("abc", host.engine.findCardById("search").extras.get("text").toString());
        assertEquals("[[\"changed\",\"abc\"]]", log(1).toString());
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("[\"enter\",\"abc\"]", log(2).getJSONArray(1).toString());
    }

    @Test
    public void adCellsFillTheirLayoutsOnceWithNativeAds() {
        StyledNativeAdView google = (StyledNativeAdView) cell(1);
        NativeAdLayout facebook = (NativeAdLayout) cell(2);
        until(() -> google.nativeAdRef != null && NativeAdLoader.loadedAds.get(facebook) != null);
        assertEquals("Test ad", text(google.findViewById(R.id.primary)));
        assertEquals("Test ad", text(facebook.findViewById(R.id.native_ad_title)));
        Object googleAd = google.nativeAdRef.get();
        Object facebookAd = NativeAdLoader.loadedAds.get(facebook);
        // The screen drawn again binds the cells again: each keeps the ad it shows.
        host.engine.refresh();
        settle();
        assertSame(googleAd, google.nativeAdRef.get());
        assertSame(facebookAd, NativeAdLoader.loadedAds.get(facebook));
    }

    @Test
    public void imagesLoadFromTheirUrlOrDecodeFromBase64() {
        ImageView fromUrl = (ImageView) cell(3);
        ImageView decoded = (ImageView) cell(4);
        until(() -> fromUrl.getDrawable() != null);
        for (ImageView image : new ImageView[]{fromUrl, decoded}) {
            Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
            assertEquals(2, bitmap.getWidth());
            assertEquals(0xFF2080E0, bitmap.getPixel(1, 1));
        }
    }

    @Test
    public void interstitialsLoadAndShowPerUnitAndNotAgainWithinItsInterval() throws Exception {
        act("INTERAD.DO_INIT(BACKEND_URL + 'ads.json')");
        AdManager ads = AdManager.getInstance(activity);
        until(() -> ads.getAdNetworkManagers().get("main") != null);
        AdManager2 unit = ads.getAdNetworkManagers().get("main");
        AdProvider network = unit.getMAdNets().get(0);
        act("INTERAD.LOAD('other'); INTERAD.SHOW('other')");
        settle();
        assertFalse(network.isLoaded() || network.isReady());

        act("INTERAD.LOAD('main')");
        until(network::isReady);
        act("INTERAD.SHOW('main')");
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // One task at a time, up to the show: it shows the ready ad and arms the show timeout.
        for (int i = 0; i < 2000 && network.isReady(); i++) {
            Thread.sleep(5);
            if (!main.isIdle()) main.runOneTask();
        }
        assertFalse(network.isReady());
        assertNotNull(unit.getShowTimeoutHandler());
        // The ad reports that it is shown, which ends the timeout.
        until(() -> unit.getLastShownAt() > 0);
        assertNull(unit.getShowTimeoutHandler());

        // The unit's interval is 2 s (of the wall clock): a load right after the show loads nothing.
        act("INTERAD.LOAD('main')");
        settle();
        assertFalse(network.isLoaded() || network.isReady());
        long later = System.currentTimeMillis() + 2_000;
        until(() -> System.currentTimeMillis() > later);
        act("INTERAD.LOAD('main')");
        until(network::isReady);
    }
}
