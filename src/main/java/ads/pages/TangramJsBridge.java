/*
 * Gives scripts native operations as uppercase methods of a BridgeObject built over the script
 * context's JS context under the name NATIVE: dialogs, toasts, sharing, navigation, progress HUDs,
 * card data reloads and in-app billing. Most methods only post a Runnable to mainHandler, so they
 * return to the script at once and touch views on the main thread in call order. DATA,
 * READ_DATA_BY_ID and the GET_*_DETAILS methods run on the calling thread and return JSValues made
 * in context.scriptContext.jsContext. Results go back to the script by passing a screen id to
 * _host.loadScreen. Billing state is shared by all bridges through BillingManager's static
 * billingProcessor and listener fields.
 */
package ads.pages;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.api.command.DemoApi.DemoResponse;
import app.api.request.ApiCallback;
import app.api.request.ApiCommand;
import ads.pages.model.BillingManager;
import ads.callback.Callback;
import app.player.playerview.listener.TangramController;
import app.tangram.loader.TangramHost;

import com.afollestad.materialdialogs.LayoutMode;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.bottomsheets.BottomSheet;
import com.afollestad.materialdialogs.bottomsheets.BottomSheetsKt;
import com.afollestad.materialdialogs.customview.DialogCustomViewExtKt;
import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.SkuDetails;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.tmall.wireless.tangram.dataparser.concrete.Card;
import com.tmall.wireless.tangram.structure.BaseCell;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;

import live.coconut.Application;
import live.coconut.react567.TangramActivity;
import com.media.app.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.liquidplayer.javascript.JSValue;

public class TangramJsBridge extends BridgeObject {

    /**
     * Bound to the main looper, so every task posted here runs on the UI thread, one after another
     * in post order.
     */
    public Handler mainHandler;
    /**
     * Supplies the activity, context, Tangram engine, shared data object and loadScreen that every
     * action uses; finalize sets it to null.
     */
    public TangramHost _host;
    public ApiCommand context;
    /**
     * The one HUD currently shown, or null; every show call dismisses it before creating a new
     * one, so at most one HUD is tracked at a time.
     */
    public KProgressHUD progressHud;
    /**
     * Keeps the host and the ApiCommand and binds mainHandler to the main thread. Only the first
     * bridge ever built creates and initializes the static billing processor, using the
     * application context so that the processor is not tied to one activity.
     */
    public TangramJsBridge(ApiCommand context, TangramHost host)
    {
        super(context.scriptContext.jsContext,TangramJsBridge.class,  "NATIVE");

        _host = host;
        this.context = context;
        mainHandler = new Handler(Looper.getMainLooper());
        BillingManager billingManager = BillingManager.INSTANCE;
        Context applicationContext = Application.instance.getApplicationContext();
        // The billing processor is created once and shared by all bridges
        if (BillingManager.billingProcessor == null) {
            // billingManager is passed as the processor's handler argument.
            BillingProcessor processor = BillingProcessor.newBillingProcessor(applicationContext,
                    "YOUR_BASE64_LICENSE_KEY",
                    null, billingManager);
            processor.initialize();
            BillingManager.billingProcessor = processor;
        }
    }
    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = activity.getCurrentFocus();
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            view = new View(activity);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        // Setting the soft input mode keeps the keyboard hidden when the window next takes focus,
        // as well as dismissing it now.
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * Returns the host's shared data object as a JSValue in this bridge's JS context. A null
     * object is first replaced by an empty one. An object made in another JS context is rebuilt
     * here from its JSON text, so the caller gets a value from its own context. Any exception is
     * swallowed, and whatever _host.jsContext then holds is returned.
     */
    public JSValue DATA() {
        try {
            if (_host.jsContext == null) {
                try {
                    // If creating the empty object fails, _host.jsContext stays null, the
                    // getContext call below throws, and the outer catch leads to a null return.
                    _host.jsContext = new JSValue(context.scriptContext.jsContext, new JSONObject("{}"));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            // Contexts are compared by reference; only data that JSON can represent survives the
            // rebuild.
            if (_host.jsContext.getContext() != context.scriptContext.jsContext) {
                JSONObject object = new JSONObject(_host.jsContext.toJSON());
                _host.jsContext = new JSValue(context.scriptContext.jsContext, object);
            }
        } catch (Exception ex) {

        }
        return _host.jsContext;
    }

    /**
     * params holds title and message, plus optional positive, negative and neutral labels with
     * matching *Action screen ids.
     */
    public void ALERT(JSONObject params)
    {
        mainHandler.post(new AlertDialogTask(this,params));
    }

    public void SHOWTOAST(String text)
    {
        // Uses the application context, so the toast does not depend on the current activity.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(_host.context.getApplicationContext(),text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Builds an intent whose action defaults to ACTION_SEND and whose type defaults to text/plain,
     * copies params.extras into it and opens a chooser titled params.title. If no app resolves the
     * intent, it shows a toast and loads the screen named by params.noappfound instead.
     */
    public void SHARE(JSONObject params) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                String link = "android.intent.action.SEND";
                if (params.has("action")){
                    link = params.optString("action");
                }
                Intent sendIntent = new Intent(link);
                if (params.has("type")){
                    sendIntent.setType(params.optString("type"));
                }else{
                    sendIntent.setType("text/plain");
                }
                JSONObject extras = params.optJSONObject("extras");
                if (extras == null) {
                    extras = new JSONObject();
                }
                // Only String, Uri, Integer, Float, Boolean, Double and JSONArray values are
                // copied; any other type, such as Long or a nested JSONObject, is skipped. For
                // example, {"android.intent.extra.TEXT":"hi","n":3} adds a String extra and an
                // Integer extra.
                Iterator<String> iterator = extras.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    Object value = extras.opt(key);
                    if (value instanceof String){
                        sendIntent.putExtra(key,(String) value);
                        continue;
                    }
                    if (value instanceof Uri ){
                        sendIntent.putExtra(key,(Uri)value);
                        continue;
                    }
                    if (value instanceof Integer){
                        sendIntent.putExtra(key,(Integer)value);
                        continue;
                    }
                    if (value instanceof Float){
                        sendIntent.putExtra(key,(Float)value);
                        continue;
                    }
                    if (value instanceof Boolean){
                        sendIntent.putExtra(key,(Boolean)value);
                        continue;
                    }
                    if (value instanceof Double){
                        sendIntent.putExtra(key,(Double)value);
                        continue;
                    }
                    // Each element becomes a string through getString. An element that throws
                    // leaves null at its index, so the array keeps its full length.
                    if (value instanceof JSONArray) {
                        JSONArray newJsonArray = (JSONArray)value;
                        String[] stockArr = new String[newJsonArray.length()];
                        for (int i = 0; i < newJsonArray.length(); i++) {
                            try {
                                stockArr[i] = newJsonArray.getString(i).toString();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        sendIntent.putExtra(key,stockArr);
                        continue;
                    }
                }
                // resolveActivity is checked first, so startActivity is only called when some app
                // can handle the intent. FLAG_ACTIVITY_NEW_TASK lets _host.context start the
                // chooser even when it is not an activity.
                if (sendIntent.resolveActivity(_host.context.getPackageManager()) != null) {
                    Intent shareIntent = Intent.createChooser(sendIntent, params.optString("title"));
                    shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    _host.context.startActivity(shareIntent);
                    return;
                }
                // share didn't work so call the failcallback
                Toast.makeText(_host.context.getApplicationContext(),
                        "No app found on your phone which can perform this action. Please contact support team",Toast.LENGTH_SHORT)
                        .show();
                _host.loadScreen(params.optString("noappfound"));
            }
        });

    }


    /**
     * On the main thread, it dismisses any current HUD. When show is true, it then opens a
     * non-cancellable spinning HUD labelled title over _host.activity, at double animation speed
     * with the background dimmed by 0.5. Calling it with show false only closes the current HUD.
     */
    public void SHOW_PROGESS_HUD(boolean show, String title) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (progressHud != null) {
                    progressHud.dismiss();
                    progressHud = null;
                }
                if (show) {
                    KProgressHUD hud = KProgressHUD.create(_host.activity);
                    hud.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE);
                    hud.setLabel(title);
                    hud.setCancellable(false);
                    hud.setAnimationSpeed(2);
                    hud.setDimAmount(0.5f);
                    hud.show();
                    progressHud = hud;
                }
            }
        });
    }

    /**
     * Works like SHOW_PROGESS_HUD with the fixed label "Please wait", but runs on the calling
     * thread. PURCHASE and SUBSCRIBE call it from tasks that already run on the main thread.
     */
    public void SHOW_HUD(boolean show) {
        if (progressHud != null) {
            progressHud.dismiss();
            progressHud = null;
        }
        if (show) {
            KProgressHUD hud = KProgressHUD.create(_host.activity);
            hud.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE);
            hud.setLabel("Please wait");
            hud.setCancellable(false);
            hud.setAnimationSpeed(2);
            hud.setDimAmount(0.5f);
            hud.show();
            progressHud = hud;
        }
    }

    /**
     * Does nothing when the host has no activity at the time the task runs.
     */
    public void HIDE_KEYBOARD() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (_host.activity == null) {
                    return;
                }
                hideKeyboard(_host.activity);
            }
        });
    }

    /**
     * Opens url with ACTION_VIEW in a new task. If startActivity throws, for example because no
     * app handles the scheme, it shows a toast and loads the screen with the literal id
     * noappfound.
     */
    public void OPEN_URL(String url)
    {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    _host.context.startActivity(i);
                }catch (Exception ex){
                    Toast.makeText(_host.context.getApplicationContext(),
                            "No app found on your phone which can perform this action. Please contact support team",Toast.LENGTH_SHORT)
                            .show();
                    _host.loadScreen("noappfound");
                }
            }
        });
    }
    /**
     * Looks up a card by id in the Tangram engine and runs on the calling thread. A negative
     * position returns the card's extras, a position inside the cell list returns that cell's
     * extras, and anything else returns null. For example, on a card with 3 cells, position 2
     * gives the third cell and position 3 gives null; an unknown id also gives null.
     */
    public JSValue READ_DATA_BY_ID(String id, int position)
    {
        Card card = _host.engine.findCardById(id);
        if (card != null) {
            if (position < 0) {
                return new JSValue(context.scriptContext.jsContext, card.extras);
            }
            List<BaseCell> cells = card.getCells();
            if (position < cells.size()) {
                BaseCell cell = cells.get(position);
                return new JSValue(context.scriptContext.jsContext, cell.extras);
            }
        }
        return null;
    }

    /**
     * Starts TangramActivity for result with request code 2723, passing screenId in the extra id.
     * A null animated keeps the default transition; only false turns it off, through both the
     * no-animation flag and overridePendingTransition(0,0). That call must come right after
     * startActivityForResult to take effect.
     */
    public void OPEN_SCREEN_FOR_RESULT(String screenId, Boolean animated) {
        Log.w("JSTangram","abc");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
               if (_host.activity == null) {
                    return;
                }
                Intent intent = new Intent(_host.context, TangramActivity.class);
                intent.putExtra("id", screenId);
                if (animated != null){
                    if (!animated){
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    }
                }
                _host.activity.startActivityForResult(intent, 2723);
                if (animated != null){
                    if (!animated){
                        _host.activity.overridePendingTransition(0,0);
                    }
                }
            }
        });
    }


    /**
     * With an activity, it starts TangramActivity with a scene-transition options bundle. Without
     * one, it starts from _host.context, which needs FLAG_ACTIVITY_NEW_TASK outside an activity.
     */
    public void OPEN_NEW_SCREEN(String screenId, Boolean animated) {
        Log.w("JSTangram","abc");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(_host.context, TangramActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("id", screenId);
                Activity activity = _host.activity;
                if (activity != null) {
                    Bundle aniBundle = ActivityOptions.makeSceneTransitionAnimation(activity).toBundle();
                    activity.startActivity(intent,aniBundle);
                }else {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    _host.context.startActivity(intent);
                }
            }
        });

    }


    /**
     * Runs the activity's normal back handling on the main thread, so it behaves like a press of
     * the system back button.
     */
    public void BACK() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (_host.activity == null) {
                    return;
                }
                _host.activity.onBackPressed();
            }
        });
    }

    /**
     * Sets result code 2 with value in the extra MESSAGE and finishes the activity. When animated
     * is false, overridePendingTransition after finish turns off the closing animation.
     */
    public void BACK_RESULT(String value, Boolean animated) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (_host.activity == null) {
                    return;
                }
                Intent returnIntent = new Intent();
                returnIntent.putExtra("MESSAGE", value);
                _host.activity.setResult(2, returnIntent);
                _host.activity.finish();
                if (animated != null) {
                    if (!animated) {
                        _host.activity.overridePendingTransition(0, 0);
                    }
                }
            }
        });
    }
    /**
     * Registers templates from params first, so they are in place before the new cards are
     * inserted, then inserts params' cards at the index of the card whose id equals afterId. With
     * a null afterId or no match, nothing is inserted. Exceptions are printed and dropped.
     */
    public void RELOAD_DATA_REPLACE_ID(final JSONObject params, final String afterId)
    {
        Log.w("JSTangram","abc");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    _host.registerTemplates(params);
                    TangramHost host = _host;
                    List<Card> groups = host.engine.getGroupBasicAdapter().getGroups();
                    // Position of the last card carrying the given id
                    int position = -1;
                    // The loop does not stop at the first match. For example, card ids [a, b, a]
                    // with afterId a give position 2.
                    for (int i = 0; i < groups.size(); i++) {
                        Card card = groups.get(i);
                        if (afterId != null) {
                            String id = card.id;
                            if (id != null && afterId.equals(id)) {
                                position = i;
                            }
                        }
                    }
                    if (position >= 0) {
                        host.insertCards(position, params);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
    }
    /**
     * Same order as RELOAD_DATA_REPLACE_ID, but the caller's position goes to insertCards
     * unchanged and no id is looked up.
     */
    public void RELOAD_DATA_REPLACE(final JSONObject params, final int position)
    {
        Log.w("JSTangram","abc");
        mainHandler.post(new Runnable() {
        @Override
        public void run() {
            try {
                _host.registerTemplates(params);
                _host.insertCards(position, params);
                } catch (Exception ex)
            {
                ex.printStackTrace();
            }
            }
        });
    }

    /**
     * Registers templates, then hands position and params to truncateCards; exceptions are printed
     * and dropped.
     */
    public void RELOAD_DATA_FROM(final JSONObject params, int position)
    {
        Log.w("JSTangram","abc");
        mainHandler.post(new Runnable() {
        @Override
        public void run() {
            try {
                _host.registerTemplates(params);
                _host.truncateCards(position, params);
                } catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        });
    }


    /**
     * Asks the host's screen engine for the screen's data with parameter screenId. A response
     * without error posts a PageLoadTask carrying the response and from to the main thread. An
     * error response is dropped, and the script is not told.
     */
    public void RELOAD_FROM(String screenId, int from)
    {
        Log.w("JSTangram","abc");
        ApiCommand apiCommand = _host.getScreenEngine();
        HashMap<String, Object> parameters = new HashMap<>();
        parameters.put("screenId", screenId);
        apiCommand.request(parameters, new ApiCallback<DemoResponse>() {
            @Override
            public void onResult(DemoResponse response)
            {
                if (response.error != null) {
                    return;
                }
                mainHandler.post(new PageLoadTask(TangramJsBridge.this,response,from));
            }
        });
    }

    /**
     * Needs all three arguments; if any is null, only failAction, when present, is loaded.
     * Otherwise it shows the HUD and prepares a callback in which status 0 loads successAction and
     * any other status loads failAction; both paths close the HUD.
     */
    public void PURCHASE(final String productId, final String successAction, final String failAction)
    {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (productId != null && successAction != null && failAction != null) {
                    SHOW_HUD(true);
                    BillingManager billingManager = BillingManager.INSTANCE;
                    Activity activity = _host.activity;
                    Function3<Integer, String, TransactionDetails, Unit> callback = new Function3<Integer, String, TransactionDetails, Unit>() {

                        @Override
                        public Unit invoke(Integer status, String productId, TransactionDetails detail) {
                            if (status == 0) {
                                _host.loadScreen(successAction);
                            } else {
                                _host.loadScreen(failAction);
                            }
                            SHOW_HUD(false);
                            return null;
                        }
                    };
                    // The callback is stored in the static BillingManager.listener only when the
                    // processor is initialized and purchases are supported. A later PURCHASE or
                    // SUBSCRIBE replaces it. In every other case the callback is run at once with
                    // status -1, which takes the fail path.
                    BillingProcessor processor = BillingManager.billingProcessor;
                    if (processor != null && processor.isInitialized()) {
                        if (billingManager.isPurchaseSupported(activity.getApplicationContext())) {
                            BillingManager.listener = callback;
                            processor.purchase(activity, productId);
                            return;
                        }
                    }
                    // Billing is not ready, report the purchase as failed
                    callback.invoke(-1, productId, null);

                } else if (failAction != null) {
                    _host.loadScreen(failAction);
                }
            }
        });
    }

    /**
     * Consumes productId on the main thread. A missing or uninitialized processor counts as
     * failure. A null action is skipped rather than loaded.
     */
    public void CONSUMEPURCHASE(String productId, String successAction, String failAction)
    {
        mainHandler.post(() -> {
            BillingProcessor processor = BillingManager.billingProcessor;
            boolean result = false;
            if (processor != null && processor.isInitialized()) {
                result = processor.consumePurchase(productId);
            }

            if (result) {
                if (successAction != null) {
                    _host.loadScreen(successAction);
                }
            } else {
                if (failAction != null) {
                    _host.loadScreen(failAction);
                }
            }
        });
    }

    /**
     * Calls isSubscribed whenever a processor exists; when there is no processor, the result is
     * treated as not subscribed and failAction is chosen.
     */
    public void IS_SUBSCRIBED(String productId, String successAction, String failAction)
    {
        mainHandler.post(() -> {
            BillingProcessor processor = BillingManager.billingProcessor;
            boolean result = processor != null ? processor.isSubscribed(productId) : false;
            if (result) {
                if (successAction != null) {
                    _host.loadScreen(successAction);
                }
            } else {
                if (failAction != null) {
                    _host.loadScreen( failAction);
                }
            }
        });
    }


    /**
     * Follows PURCHASE step for step but calls processor.subscribe. The result comes back through
     * the same static listener and the same status rule, where 0 means success.
     */
    public void SUBSCRIBE(final String productId, final String successAction, final String failAction)
    {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (productId != null && successAction != null && failAction != null) {
                    SHOW_HUD(true);
                    BillingManager billingManager = BillingManager.INSTANCE;
                    Activity activity = _host.activity;
                    Function3<Integer, String, TransactionDetails, Unit> callback = new Function3<Integer, String, TransactionDetails, Unit>() {

                        @Override
                        public Unit invoke(Integer status, String productId, TransactionDetails detail) {
                            if (status == 0) {
                                _host.loadScreen(successAction);
                            } else {
                                _host.loadScreen(failAction);
                            }
                            SHOW_HUD(false);
                            return null;
                        }
                    };
                    BillingProcessor processor = BillingManager.billingProcessor;
                    if (processor != null && processor.isInitialized()) {
                        if (billingManager.isPurchaseSupported(activity.getApplicationContext())) {
                            BillingManager.listener = callback;
                            processor.subscribe(activity, productId);
                            return;
                        }
                    }
                    // Billing is not ready, report the subscription as failed
                    callback.invoke(-1, productId, null);

                } else if (failAction != null) {
                    _host.loadScreen(failAction);
                }
            }
        });
    }


    /**
     * Shows screenId in a wrap-content MaterialDialog bottom sheet built from
     * layout_app_bottom_sheet, with a TangramController driving its RecyclerView. The task is
     * posted to a new handler on the main looper, which runs it on the same thread as mainHandler.
     */
    public void OPEN_BOTTOM_SHEET(final String screenId, final boolean isCancel) {
        Runnable r = new Runnable() {
            public void run() {
                AppCompatActivity activity = _host.activity;
                if (activity == null) {
                    return;
                }
                // Show the screen in a bottom sheet dialog with a custom recycler view layout
                BottomSheet bottomSheet = new BottomSheet(LayoutMode.WRAP_CONTENT);
                MaterialDialog dialog = new MaterialDialog(activity, bottomSheet);
                DialogCustomViewExtKt.customView(dialog, R.layout.layout_app_bottom_sheet, null, true, true, true, false);
                BottomSheetsKt.setPeekHeight(dialog, 1, null);
                dialog.show();
                // The custom view is read after show. R.id.recycleView must be a RecyclerView, and
                // the host activity must implement Callback, or the casts throw.
                View customView = DialogCustomViewExtKt.getCustomView(dialog);
                View listView = customView.findViewById(R.id.recycleView);
                RecyclerView recyclerView = (RecyclerView) listView;
                new TangramController(screenId, activity, recyclerView, dialog, (Callback) activity);
            }
        };
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(r);
    }


    /**
     * Runs on the calling thread. A null productId returns {code:-2}. Otherwise it returns the
     * listing details converted by skuDetailsToJson, or a JSValue built from a null object when
     * billing is not initialized or purchases are not supported.
     */
    public JSValue GET_PURCHASE_DETAILS(String productId)
    {
        if (productId == null) {
            JSONObject result = new JSONObject();
            try {
                result.put("code", -2);
        } catch (JSONException e) {
            e.printStackTrace();
        }
            JSValue value = new JSValue(context.scriptContext.jsContext, result);
            return value;
        }

        BillingManager billingManager = BillingManager.INSTANCE;
        Context activity = _host.activity;
        JSONObject skuDetail = null;
        BillingProcessor processor = BillingManager.billingProcessor;
        if (processor != null && processor.isInitialized()) {
            if (billingManager.isPurchaseSupported(activity.getApplicationContext())) {
                SkuDetails details = processor.getPurchaseListingDetails(productId);
                skuDetail = billingManager.skuDetailsToJson(details);
            }
        }
        JSValue value = new JSValue(context.scriptContext.jsContext, skuDetail);
        return value;
    }

    /**
     * Same contract for subscription listings, except that unavailable billing returns {code:-1},
     * so a script can tell a missing id (-2) apart from billing not being ready (-1).
     */
    public JSValue GET_SUBSCRIBE_DETAILS(String productId)
    {
        JSONObject skuDetail = null;

        if (productId == null) {
            JSONObject result = new JSONObject();
            try {
                result.put("code", -2);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            JSValue value = new JSValue(context.scriptContext.jsContext, result);
            return value;
        }

        BillingManager billingManager = BillingManager.INSTANCE;
        Context activity = _host.activity;
        boolean loaded = false;
        BillingProcessor processor = BillingManager.billingProcessor;
        if (processor != null && processor.isInitialized()) {
            if (billingManager.isPurchaseSupported(activity.getApplicationContext())) {
                SkuDetails details = processor.getSubscriptionListingDetails(productId);
                skuDetail = billingManager.skuDetailsToJson(details);
                loaded = true;
            }
        }
        if (!loaded) {
            skuDetail = new JSONObject();
            try {
                skuDetail.put("code", -1);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        JSValue value = new JSValue(context.scriptContext.jsContext, skuDetail);
        return value;
    }

    /**
     * Runs when the bridge is garbage collected: it drops the host reference and dismisses any HUD
     * still tracked.
     */
    @Override
    public void finalize() {
        _host = null;
        if( progressHud != null )
            progressHud.dismiss();
        super.finalize();
    }
}
