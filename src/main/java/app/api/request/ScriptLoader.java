package app.api.request;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/** Fetches backend texts (the screen script, the ad mediation config) and keeps the last good one by name. */
public final class ScriptLoader {

    private static final Map<String, String> CACHE = new HashMap<>();

    private ScriptLoader() {
    }

    /**
     * Checks a text the backend sent: a readable one (not null, not blank, no NUL characters) is
     * kept as the last text under name (null names share one slot) and handed back without a
     * leading byte order mark; an unreadable one gives null and leaves the kept text alone.
     */
    public static String cacheScript(String text, String name) {
        if (text == null) {
            return null;
        }
        if (text.startsWith("\uFEFF")) {
            text = text.substring(1);
        }
        if (text.trim().isEmpty() || text.indexOf('\0') >= 0) {
            return null;
        }
        synchronized (CACHE) {
            CACHE.put(key(name), text);
        }
        return text;
    }

    /** The last readable text kept under name, or null. */
    public static String getCachedScript(String name) {
        synchronized (CACHE) {
            return CACHE.get(key(name));
        }
    }

    /**
     * GETs url and hands the body to cacheScript under name. Throws IOException when the backend
     * can't be reached, answers other than 2xx, or sends an unreadable text.
     */
    public static String load(OkHttpClient client, String url, String name) throws IOException {
        Request request = new Request.Builder().url(url).build();
        Response response = client.newCall(request).execute();
        try {
            if (!response.isSuccessful()) {
                throw new IOException("backend answered " + response.code() + " for " + url);
            }
            ResponseBody body = response.body();
            String text = cacheScript(body == null ? null : body.string(), name);
            if (text == null) {
                throw new IOException("unreadable text from " + url);
            }
            return text;
        } finally {
            response.close();
        }
    }

    private static String key(String name) {
        return name == null ? "" : name;
    }
}
