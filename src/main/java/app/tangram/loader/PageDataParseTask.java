/*
 * Runs on the main looper when TangramLoadSupport's page loader posts it, and turns one page reply
 * into content. It first registers the reply's templates. It then either parses "data" into cells
 * added to the card and reports whether another page follows, or, when "mainLayout" is true, ends
 * the card's paging and appends "data" to the engine as whole new cards.
 */
package app.tangram.loader;

import com.tmall.wireless.tangram.dataparser.concrete.Card;
import com.tmall.wireless.tangram.support.async.AsyncPageLoader;

import org.json.JSONArray;
import org.json.JSONObject;

public class PageDataParseTask implements Runnable {
    public final TangramHost engine;
    public final JSONObject json;
    public final AsyncPageLoader.LoadedCallback callback;
    public final Card card;
    public PageDataParseTask(AsyncPageLoader loader, TangramHost engine, JSONObject json, Card card, AsyncPageLoader.LoadedCallback callback) {
        this.engine = engine;
        this.json = json;
        this.card = card;
        this.callback = callback;
    }

    public void run() {
        try {
            engine.registerTemplates(json);
            JSONArray data = json.getJSONArray("data");
            // A missing flag counts as false.
            boolean mainLayout = json.has("mainLayout") && json.optBoolean("mainLayout");
            if(!mainLayout) {
                card.addCells(engine.engine.parseComponent(data));
                boolean hasNextPart = json.has("hasNextPart") && json.optBoolean("hasNextPart");
                callback.finish(hasNextPart);
                if(hasNextPart) {
                    // The next page's screen id goes into card.load, where the following page load
                    // reads it.
                    card.load = json.getString("next");
                }

                card.notifyDataChange();
            } else {
                callback.finish(false);
                engine.engine.appendData(data);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // a malformed page ends the paging
            callback.fail(false);
        }
    }
}
