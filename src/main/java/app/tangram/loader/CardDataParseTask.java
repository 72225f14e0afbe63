package app.tangram.loader;

import com.tmall.wireless.tangram.structure.BaseCell;
import com.tmall.wireless.tangram.support.async.AsyncLoader;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs on the main looper when posted by TangramLoadSupport. It registers the reply's templates,
 * parses its "data" array and passes the cells on. A failure is printed and fails the load, the
 * card counted as loaded.
 */
public class CardDataParseTask implements Runnable {

    public final TangramHost engine;
    public final JSONObject json;
    public final AsyncLoader.LoadedCallback callback;
    public CardDataParseTask(AsyncLoader loader, TangramHost engine, JSONObject json, AsyncLoader.LoadedCallback callback) {
        this.engine = engine;
        this.json = json;
        this.callback = callback;
    }

    public void run() {
        try {
            engine.registerTemplates(json);
            JSONArray data = json.getJSONArray("data");
            List<BaseCell> cells = engine.engine.parseComponent(data);
            callback.finish(cells);

        } catch (Exception e) {
            e.printStackTrace();
            callback.fail(true);
        }
    }
}
