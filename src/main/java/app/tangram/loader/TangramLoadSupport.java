/*
 * Plugs two loaders into Tangram's card load support. The card loader sends a card's load id as a
 * screenId through the shared ApiCommand; the page loader sends it through the host's screen
 * engine. Each reply with JSON and no error is posted to the main looper as a CardDataParseTask or
 * PageDataParseTask, which parses it there.
 */
package app.tangram.loader;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;

import com.tmall.wireless.tangram.dataparser.concrete.Card;
import com.tmall.wireless.tangram.support.async.AsyncLoader;
import com.tmall.wireless.tangram.support.async.AsyncPageLoader;
import com.tmall.wireless.tangram.support.async.CardLoadSupport;

import app.api.command.DemoApi;
import app.api.request.ApiCallback;
import app.api.request.ApiCommand;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class TangramLoadSupport extends CardLoadSupport {

    /**
     * A single main-looper handler, created by whichever loader runs first and then shared by
     * both.
     */
    public Handler handler;

    public TangramLoadSupport(TangramHost host) {
        AsyncLoader loader = new AsyncLoader() {
            private Map<Card, LoadedCallback>  callbackMap = new HashMap<>();

            @Override
            public void loadData(Card card, @NonNull final LoadedCallback callback) {
                try {
                    Log.w("Load Card", card.load);
                    if(handler == null) {
                        handler = new Handler(Looper.getMainLooper());
                    }
                    ApiCommand.getInstance().request(
                            new HashMap<String, Object>() {{
                                put("screenId", card.load);

                            }}, (ApiCallback<DemoApi.DemoResponse>) response -> {
                        JSONObject json = response.json;
                        // A reply with an error or without JSON fails the load, the card counted
                        // as loaded.
                        if(
                                response.error != null ||
                                        json == null
                        ) {
                            callback.fail(true);
                            return;
                        }
                        // Posting makes the parse and the callback run on the main looper,
                        // whatever thread delivers the reply.
                        handler.post(new CardDataParseTask(this, host, json, callback));

                    });
                } catch (Exception e) {

                }
            }
        };
        AsyncPageLoader pageLoader = new AsyncPageLoader() {
            public DemoApi api;

            @Override
            public void loadData(int pageIndex, @NonNull Card card, @NonNull final LoadedCallback callback) {
                if(handler == null) {
                    handler = new Handler(Looper.getMainLooper());
                }
                // Fetched on every load, so a script engine rebuilt after a worker-thread change
                // is picked up.
                this.api = host.getScreenEngine();
                this.api.request(
                        new HashMap<String, Object>() {{
                            put("screenId", card.load);
                        }},
                        response -> {
                            JSONObject json = response.json;
                            if(
                                    response.error != null ||
                                            json == null
                            ) {
                                // paging stops here and may go on from this page later
                                callback.fail(true);
                                return;
                            }

                            // A zero delay queues the parse behind work already pending on the
                            // main looper, as post would.
                            handler.postDelayed(new PageDataParseTask(this, host, json, card, callback), 0);
                        });

            }
        };
        // Registers both loaders with the load support.
        replaceLoader(loader);
        replaceLoader(pageLoader);
    }
}
