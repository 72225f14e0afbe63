package app.api.request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Reads JSON object text into plain Java values for the document stores. */
public final class JsonDictionaryParser {

    private JsonDictionaryParser() {
    }

    /**
     * The JSON object in text as nested Maps (keys in text order) and Lists of Strings, Numbers,
     * Booleans and nulls; null when the text is null, does not parse, or is not an object.
     */
    public static Map<String, Object> parseJson(String text) {
        if (text == null) {
            return null;
        }
        try {
            Object value = new JSONTokener(text).nextValue();
            if (!(value instanceof JSONObject)) {
                return null;
            }
            return toMap((JSONObject) value);
        } catch (JSONException e) {
            return null;
        }
    }

    private static Map<String, Object> toMap(JSONObject object) {
        Map<String, Object> map = new LinkedHashMap<>();
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, toJava(object.opt(key)));
        }
        return map;
    }

    private static List<Object> toList(JSONArray array) {
        List<Object> list = new ArrayList<>(array.length());
        for (int i = 0; i < array.length(); i++) {
            list.add(toJava(array.opt(i)));
        }
        return list;
    }

    private static Object toJava(Object value) {
        if (value == null || value == JSONObject.NULL) {
            return null;
        }
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            return toList((JSONArray) value);
        }
        return value;
    }
}
