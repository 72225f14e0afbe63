// A small replacement of Couchbase Lite written for this project (stand-in), not the real library.
package com.couchbase.lite;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Helpers for document values. Inside the stand-in every value is kept in plain form: null,
 * String, Boolean, Number, Map with String keys, or List, each nested value plain too.
 */
final class Values {

    /** The result of reading a property that a document does not have. */
    static final Object MISSING = new Object();

    private Values() {
    }

    /**
     * Checks and copies a value given by a caller into plain form. Dictionaries become maps,
     * arrays become lists and dates become ISO 8601 strings; any other type is rejected.
     */
    static Object toPlain(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean
            || value instanceof Number) {
            return value;
        }
        if (value instanceof Dictionary) {
            return copy(((Dictionary) value).content);
        }
        if (value instanceof Date) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            return format.format((Date) value);
        }
        if (value instanceof Map) {
            Map<String, Object> result = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                if (!(entry.getKey() instanceof String)) {
                    throw new IllegalArgumentException("dictionary keys must be strings: " + entry.getKey());
                }
                result.put((String) entry.getKey(), toPlain(entry.getValue()));
            }
            return result;
        }
        if (value instanceof Object[]) {
            value = Arrays.asList((Object[]) value);
        }
        if (value instanceof List) {
            List<Object> result = new ArrayList<>();
            for (Object item : (List<?>) value) {
                result.add(toPlain(item));
            }
            return result;
        }
        throw new IllegalArgumentException(value.getClass().getName()
            + " is not a valid type; values must be String, Number, Boolean, Date, Map, List,"
            + " Dictionary or null");
    }

    /** Copies a map of values given by a caller into plain form. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> toPlainMap(Map<String, Object> map) {
        if (map == null) {
            return new LinkedHashMap<>();
        }
        return (Map<String, Object>) toPlain(map);
    }

    /** Deep copy of a plain value, so callers never share the stored maps and lists. */
    @SuppressWarnings("unchecked")
    static <T> T copy(T plain) {
        if (plain instanceof Map) {
            Map<String, Object> result = new LinkedHashMap<>();
            for (Map.Entry<String, Object> entry : ((Map<String, Object>) plain).entrySet()) {
                result.put(entry.getKey(), copy(entry.getValue()));
            }
            return (T) result;
        }
        if (plain instanceof List) {
            List<Object> result = new ArrayList<>();
            for (Object item : (List<Object>) plain) {
                result.add(copy(item));
            }
            return (T) result;
        }
        return plain;
    }

    /**
     * What getValue hands out for a plain value: a Dictionary (or MutableDictionary) for a map,
     * a read-only list for a list, the value itself otherwise.
     */
    @SuppressWarnings("unchecked")
    static Object wrap(Object plain, boolean mutable) {
        if (plain instanceof Map) {
            Map<String, Object> content = copy((Map<String, Object>) plain);
            return mutable ? new MutableDictionary(content) : new Dictionary(content);
        }
        if (plain instanceof List) {
            List<Object> result = new ArrayList<>();
            for (Object item : (List<Object>) plain) {
                result.add(wrap(item, mutable));
            }
            return Collections.unmodifiableList(result);
        }
        return plain;
    }

    /** The JSON form of a plain value (maps to JSONObject, lists to JSONArray). */
    @SuppressWarnings("unchecked")
    static Object toJson(Object plain) throws JSONException {
        if (plain == null) {
            return JSONObject.NULL;
        }
        if (plain instanceof Map) {
            JSONObject json = new JSONObject();
            for (Map.Entry<String, Object> entry : ((Map<String, Object>) plain).entrySet()) {
                json.put(entry.getKey(), toJson(entry.getValue()));
            }
            return json;
        }
        if (plain instanceof List) {
            JSONArray json = new JSONArray();
            for (Object item : (List<Object>) plain) {
                json.put(toJson(item));
            }
            return json;
        }
        if (plain instanceof Double || plain instanceof Float) {
            double number = ((Number) plain).doubleValue();
            if (Double.isNaN(number) || Double.isInfinite(number)) {
                throw new JSONException("cannot store the number " + number);
            }
        }
        return plain;
    }

    /**
     * The plain form of a value read from JSON. Whole numbers come back as Long and other numbers
     * as Double, whatever type they had when saved.
     */
    static Object fromJson(Object json) throws JSONException {
        if (json == null || json == JSONObject.NULL) {
            return null;
        }
        if (json instanceof JSONObject) {
            JSONObject object = (JSONObject) json;
            Map<String, Object> result = new LinkedHashMap<>();
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                result.put(key, fromJson(object.get(key)));
            }
            return result;
        }
        if (json instanceof JSONArray) {
            JSONArray array = (JSONArray) json;
            List<Object> result = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                result.add(fromJson(array.get(i)));
            }
            return result;
        }
        if (json instanceof Number) {
            Number number = (Number) json;
            if (isIntegral(number)) {
                return number.longValue();
            }
            return number.doubleValue();
        }
        return json;
    }

    /** Reads a property path such as "type" or "data.title"; MISSING when absent. */
    @SuppressWarnings("unchecked")
    static Object property(Map<String, Object> document, String path) {
        Object current = document;
        for (String part : path.split("\\.", -1)) {
            if (!(current instanceof Map)) {
                return MISSING;
            }
            Map<String, Object> map = (Map<String, Object>) current;
            if (!map.containsKey(part)) {
                return MISSING;
            }
            current = map.get(part);
        }
        return current;
    }

    /**
     * Query equality: MISSING when either side is missing, null when either side is null,
     * otherwise TRUE or FALSE. Numbers compare by value, so 1 equals 1.0.
     */
    static Object equalTo(Object left, Object right) {
        if (left == MISSING || right == MISSING) {
            return MISSING;
        }
        if (left == null || right == null) {
            return null;
        }
        return rank(left) == rank(right) && compare(left, right) == 0;
    }

    /**
     * Query collation: missing, then null, booleans (false first), numbers, strings, arrays and
     * dictionaries.
     */
    @SuppressWarnings("unchecked")
    static int compare(Object left, Object right) {
        int leftRank = rank(left);
        int rightRank = rank(right);
        if (leftRank != rightRank) {
            return Integer.compare(leftRank, rightRank);
        }
        if (left instanceof Boolean) {
            return Boolean.compare((Boolean) left, (Boolean) right);
        }
        if (left instanceof Number) {
            return compareNumbers((Number) left, (Number) right);
        }
        if (left instanceof String) {
            return ((String) left).compareTo((String) right);
        }
        if (left instanceof List) {
            List<Object> a = (List<Object>) left;
            List<Object> b = (List<Object>) right;
            for (int i = 0; i < Math.min(a.size(), b.size()); i++) {
                int result = compare(a.get(i), b.get(i));
                if (result != 0) {
                    return result;
                }
            }
            return Integer.compare(a.size(), b.size());
        }
        if (left instanceof Map) {
            Map<String, Object> a = (Map<String, Object>) left;
            Map<String, Object> b = (Map<String, Object>) right;
            List<String> aKeys = new ArrayList<>(a.keySet());
            List<String> bKeys = new ArrayList<>(b.keySet());
            Collections.sort(aKeys);
            Collections.sort(bKeys);
            int result = compare(aKeys, bKeys);
            if (result != 0) {
                return result;
            }
            for (String key : aKeys) {
                result = compare(a.get(key), b.get(key));
                if (result != 0) {
                    return result;
                }
            }
        }
        return 0;
    }

    private static int rank(Object value) {
        if (value == MISSING) {
            return 0;
        }
        if (value == null) {
            return 1;
        }
        if (value instanceof Boolean) {
            return 2;
        }
        if (value instanceof Number) {
            return 3;
        }
        if (value instanceof String) {
            return 4;
        }
        if (value instanceof List) {
            return 5;
        }
        return 6;
    }

    private static int compareNumbers(Number left, Number right) {
        if (isIntegral(left) && isIntegral(right)) {
            return Long.compare(left.longValue(), right.longValue());
        }
        double a = left.doubleValue();
        double b = right.doubleValue();
        return a < b ? -1 : (a > b ? 1 : 0);
    }

    private static boolean isIntegral(Number number) {
        return number instanceof Long || number instanceof Integer || number instanceof Short
            || number instanceof Byte;
    }
}
