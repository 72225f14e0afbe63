/*
 * Ties a Tangram engine and builder to script engines that request screens by id.
 * registerTemplates stores the reply's screenObject key map and registers its Base64 virtual-view
 * templates. insertCards and truncateCards call it before splicing parsed cards into the adapter's
 * group list, notifying the adapter card by card. getCardEngine and getScreenEngine build their
 * script engines lazily with three bridge modules and rebuild them when the application's worker
 * thread changes. loadScreen, loadScreenByKey and dispatchAction all go through the screen engine.
 */
package app.tangram.loader;

import android.content.Context;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.android.vlayout.Range;
import com.tmall.wireless.tangram.TangramBuilder;
import com.tmall.wireless.tangram.TangramEngine;
import com.tmall.wireless.tangram.dataparser.concrete.Card;
import com.tmall.wireless.tangram.support.async.CardLoadSupport;
import com.tmall.wireless.tangram.util.Predicate;
import com.tmall.wireless.vaf.framework.VafContext;

import app.api.command.DemoApi;
import app.api.command.PlayerApi;
import ads.pages.DownloadBridge;
import ads.pages.InterstitialBridge;
import ads.pages.TangramJsBridge;
import app.tangram.view.widget.CommonAdCell;
import app.tangram.view.widget.EditTextCell;
import app.tangram.view.widget.NativeAdCell;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import live.coconut.Application;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.liquidplayer.javascript.JSValue;

public class TangramHost {

    @NonNull
    public AppCompatActivity activity;
    /**
     * Both constructors store the application context here; only the first one sets activity.
     */
    public Context  context;
    public TangramEngine engine;
    public TangramBuilder.InnerBuilder builder;
    public DemoApi   screenEngineProvider;
    public PlayerApi screenRequestEngine;
    public JSONObject screenObject;
    public JSValue jsContext;
    /**
     * The worker thread's hash that getCardEngine built for; getScreenEngine keeps its own in
     * cachedScreenHash, so each rebuilds on a thread change.
     */
    public int cachedHash = Application.instance.workerThread.hashCode();
    /**
     * Both start at the worker thread's hash as the host is built, since field initializers run
     * before either constructor body.
     */
    public int cachedScreenHash = cachedHash;

    public TangramHost(@NonNull AppCompatActivity activity, TangramBuilder.InnerBuilder builder, TangramEngine engine) {
        this.activity = activity;
        this.context = this.activity.getApplicationContext();
        this.builder = builder;
        this.engine = engine;
        // Runs last so that engine is already assigned; with a null engine nothing is registered.
        registerViewBuilders();
    }

    public TangramHost(@NonNull Context context, TangramBuilder.InnerBuilder builder, TangramEngine engine) {
        this.context = context.getApplicationContext();
        this.builder = builder;
        this.engine = engine;
        registerViewBuilders();
    }

    public void registerTemplates(JSONObject json) {

        // screenObject is saved before the builder and engine checks, so it is kept even when no
        // templates can be registered.
        if(json == null) return;
        if(json.has("screenObject")) {
            JSONObject screenObject = json.optJSONObject("screenObject");
            this.screenObject = screenObject;
        }

        if(builder == null) return;
        if(engine == null) return;

        try {
            // These two names are registered on every call, even when the reply has no "templates"
            // object.
            builder.registerVirtualView("MEditView");
            builder.registerVirtualView("30");

            if(!json.has("templates")) return;
            JSONObject templates = json.getJSONObject("templates");

            // Two passes over the same keys: every template name is registered with the builder
            // before any template body is decoded and handed to the engine. An exception in either
            // pass is printed, and the remaining templates are skipped.
            Iterator<String>  templateNames = templates.keys();
            while (templateNames.hasNext()) {
                String next = templateNames.next();
                builder.registerVirtualView(next);
            }

            Iterator<String>    contents = templates.keys();
            while(contents.hasNext()) {
                String templateEncoded = templates.getString(contents.next());
                // Each value is a Base64 string whose decoded bytes are passed to the engine as
                // the template.
                engine.setVirtualViewTemplate(Base64.decode(templateEncoded, Base64.DEFAULT));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Inserts the parsed cards at cardPosition. If that position lay inside the old list, the card
     * that sat there is then removed, so the new cards replace it. Example: groups [A, B, C] with
     * cardPosition 1 and cards [X, Y] give [A, X, Y, B, C]; index 3 (B) is then removed, leaving
     * [A, X, Y, C].
     */
    public void insertCards(int cardPosition, JSONObject json) throws JSONException {
        if(json == null) {
            return;
        }
        if(engine == null) {
            return;
        }

        this.registerTemplates(json);
        JSONArray data = json.getJSONArray("data");
        List<Card> cards = engine.parseData(data);
        List<Card> groups = engine.getGroupBasicAdapter().getGroups();
        int oldSize = groups.size();
        // The layout manager state is saved before the splice and restored after it, so the
        // visible scroll position survives the insertions.
        Parcelable beforeInserted = engine.getContentView().getLayoutManager().onSaveInstanceState();
        for (int i = 0; i < cards.size(); i++) {
            groups.add(i + cardPosition, cards.get(i));
            // setData runs after each add so that getCardRange can find the new card's item range
            // for the insert notification.
            engine.getGroupBasicAdapter().setData(groups, true);
            Range<Integer> range = engine.getGroupBasicAdapter().getCardRange(cards.get(i));
            engine.getGroupBasicAdapter().notifyItemRangeInserted(range.getLower(), range.getUpper() - range.getLower());
        }
        if(oldSize > cardPosition) {

            Card     card = groups.get(cards.size() + cardPosition);
            groups.remove(cards.size() + cardPosition);
            // The range is read before setData, while the adapter still holds the removed card, so
            // the removal notification covers that card's items.
            Range<Integer> range = engine.getGroupBasicAdapter().getCardRange(card);
            engine.getGroupBasicAdapter().setData(groups, true);
            engine.getGroupBasicAdapter().notifyItemRangeRemoved(range.getLower(), range.getUpper() - range.getLower());

        }
        engine.getContentView().getLayoutManager().onRestoreInstanceState(beforeInserted);

        CardLoadSupport loadSupport = engine.getService(CardLoadSupport.class);
        if (loadSupport == null) {
            return;
        }
        // Loadable cards are those with a non-empty load id that are not already loading.
        List<Card> loadableCards = engine.findGroups(new Predicate<Card>() {
            public boolean isMatch(Card data) {
                if (TextUtils.isEmpty(data.load) || data.loading) {
                    return false;
                }
                return true;
            }
        });
        // The load-more flag of each loadable card is read but not acted on.
        for (Card loadableCard : loadableCards) {
            boolean loadMore = loadableCard.loadMore;
        }
    }

    /**
     * Appends the parsed cards, then removes every old card from cardPosition to the old end,
     * leaving the old prefix followed by the new cards. Example: groups [A, B, C, D] with
     * cardPosition 1 and cards [X] give [A, B, C, D, X]; indexes 3, 2 and 1 are then removed,
     * leaving [A, X].
     */
    public void truncateCards(int cardPosition, JSONObject json) throws JSONException {
        if(json == null) {
            return;
        }
        if(engine == null) {
            return;
        }

        this.registerTemplates(json);
        JSONArray data = json.getJSONArray("data");
        List<Card> cards = engine.parseData(data);
        List<Card> groups = engine.getGroupBasicAdapter().getGroups();
        int oldSize = groups.size();
        for (int i = 0; i < cards.size(); i++) {
            groups.add(cards.get(i));
            engine.getGroupBasicAdapter().setData(groups, true);
            Range<Integer> range = engine.getGroupBasicAdapter().getCardRange(cards.get(i));
            engine.getGroupBasicAdapter().notifyItemRangeInserted(range.getLower(), range.getUpper() - range.getLower());
        }
        // Removing from the highest index down keeps the lower indexes valid. The appended cards
        // sit at oldSize and beyond, so this loop never reaches them.
        for(int i = oldSize - 1; i >= cardPosition; i -- ) {
            Card     card = groups.get(i);
            groups.remove(i);
            Range<Integer> range = engine.getGroupBasicAdapter().getCardRange(card);
            engine.getGroupBasicAdapter().setData(groups, true);
            engine.getGroupBasicAdapter().notifyItemRangeRemoved(range.getLower(), range.getUpper() - range.getLower());
        }
        CardLoadSupport loadSupport = engine.getService(CardLoadSupport.class);
        if (loadSupport == null) {
            return;
        }
        List<Card> loadableCards = engine.findGroups(new Predicate<Card>() {
            public boolean isMatch(Card data) {
                if (TextUtils.isEmpty(data.load) || data.loading) {
                    return false;
                }
                return true;
            }
        });
        // The load-more flag of each loadable card is read but not acted on.
        for (Card loadableCard : loadableCards) {
            boolean loadMore = loadableCard.loadMore;
        }
    }

    /**
     * Nulls these references but leaves jsContext and screenObject. Afterwards insertCards and
     * truncateCards return at once, and the engine getters build fresh script engines.
     */
    public void release() {
        this.activity = null;
        this.context = null;
        this.builder = null;
        this.engine = null;
        this.screenRequestEngine = null;
        this.screenEngineProvider = null;
    }

    /**
     * Registers three builders with the VafContext view factory under fixed ids, mapping those ids
     * to EditTextCell, CommonAdCell and NativeAdCell.
     */
    public final void registerViewBuilders() {
        if(this.engine != null) {
            ((VafContext) (this.engine.getService(VafContext.class))).getViewManager().getViewFactory().registerBuilder(1014, new EditTextCell.Builder());
            ((VafContext) (this.engine.getService(VafContext.class))).getViewManager().getViewFactory().registerBuilder(1016, new CommonAdCell.Builder());
            ((VafContext) (this.engine.getService(VafContext.class))).getViewManager().getViewFactory().registerBuilder(1017, new NativeAdCell.Builder());
        }
    }

    public PlayerApi getCardEngine() {
        int currentApiHash = Application.instance.workerThread.hashCode();
        // Rebuilt when absent or when the worker thread's hash differs from the one recorded at
        // the last build. Each new engine gets TangramJsBridge, InterstitialBridge and
        // DownloadBridge modules bound to this host.
        if(screenRequestEngine == null || currentApiHash != cachedHash) {
            cachedHash = currentApiHash;
            screenRequestEngine = new PlayerApi();
            screenRequestEngine.addModule(new TangramJsBridge(screenRequestEngine, this));
            screenRequestEngine.addModule(new InterstitialBridge(screenRequestEngine.scriptContext.jsContext, this));
            screenRequestEngine.addModule(new DownloadBridge(screenRequestEngine.scriptContext.jsContext, this));
        }
        return screenRequestEngine;
    }

    public DemoApi getScreenEngine() {
        int currentApiHash = Application.instance.workerThread.hashCode();
        // Same scheme as getCardEngine, but with its own cachedScreenHash, so the two engines
        // rebuild independently.
        if(screenEngineProvider == null || currentApiHash != cachedScreenHash) {
            cachedScreenHash = currentApiHash;
            screenEngineProvider = new DemoApi();
            screenEngineProvider.addModule(new TangramJsBridge(screenEngineProvider, this));
            screenEngineProvider.addModule(new InterstitialBridge(screenEngineProvider.scriptContext.jsContext, this));
            screenEngineProvider.addModule(new DownloadBridge(screenEngineProvider.scriptContext.jsContext, this));
        }
        return screenEngineProvider;
    }

    public void loadScreen(String screenId) {

        // Stores the engine so later calls reuse it. The request carries only the screen id and
        // passes no callback.
        this.screenEngineProvider = getScreenEngine();
        this.screenEngineProvider.request(
                new HashMap<String, Object>() {{
                    put("screenId", screenId);
                }},
                null
        );
    }

    /**
     * Runs a cell's action script in the screen engine's script context, where NATIVE and the
     * other modules answer, on the engine's worker thread.
     */
    public void dispatchAction(String action) {
        getScreenEngine().evaluate(action);
    }

    public void loadScreenByKey(String screenKey) {
        if(screenObject == null) {
            return;
        }
        // screenObject maps keys to screen ids. An unknown key, or no stored map, does nothing.
        if(screenObject.has(screenKey)) {
            loadScreen(screenObject.optString(screenKey));
        }
    }
}
