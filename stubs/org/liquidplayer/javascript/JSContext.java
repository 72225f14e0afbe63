/*
 * Replacement of LiquidCore's JavaScript API (org.liquidplayer.javascript) over Mozilla Rhino
 * 1.7.15, written for this project. Only the members the project uses, plus what its script
 * engine (app.api.request.ApiCommand) needs, are here.
 */
package org.liquidplayer.javascript;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeJSON;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.Wrapper;
import org.mozilla.javascript.json.JsonParser;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * One JavaScript global scope. Rhino needs a Context entered on the calling thread, so every
 * operation enters one for its own duration (nested entries reuse the thread's Context) and holds
 * this scope's lock: a JSContext can be used from any thread, one thread at a time. Scripts run
 * interpreted (optimization level -1), as on Android, with the standard objects but without
 * access to Java classes.
 */
public class JSContext {

    /** Receives script errors of calls made from Java outside any running script. */
    public interface IJSExceptionHandler {
        void handle(JSException exception);
    }

    /** Key under which a script object remembers the JSObject that owns it. */
    static final Object OWNER_KEY = "org.liquidplayer.javascript.owner";

    private static final ContextFactory FACTORY = new ContextFactory() {
        @Override
        protected Context makeContext() {
            Context cx = super.makeContext();
            cx.setOptimizationLevel(-1);
            // Rhino at this level parses less of the language than LiquidCore, which runs modern
            // JavaScript.
            cx.setLanguageVersion(Context.VERSION_ES6);
            return cx;
        }
    };

    interface Action<R> {
        R run(Context cx);
    }

    final Object lock = new Object();
    final ScriptableObject scope;
    private volatile IJSExceptionHandler exceptionHandler;

    /**
     * Not a JSObject itself here, whereas LiquidCore's JSContext extends JSObject and is the
     * global object.
     */
    public JSContext() {
        scope = run(new Action<ScriptableObject>() {
            @Override
            public ScriptableObject run(Context cx) {
                return cx.initSafeStandardObjects();
            }
        });
    }

    /** Runs the action with a Context entered on this thread and this scope's lock held. */
    <R> R run(Action<R> action) {
        synchronized (lock) {
            Context cx = FACTORY.enterContext();
            try {
                return action.run(cx);
            } finally {
                Context.exit();
            }
        }
    }

    /** True when a script is running on this thread (a call from Java is then nested in it). */
    static boolean insideScript() {
        Context cx = Context.getCurrentContext();
        return cx != null && ScriptRuntime.hasTopCall(cx);
    }

    /**
     * Null removes the handler; LiquidCore's clearExceptionHandler, which does that, is not
     * offered.
     */
    public void setExceptionHandler(IJSExceptionHandler handler) {
        exceptionHandler = handler;
    }

    IJSExceptionHandler getExceptionHandler() {
        return exceptionHandler;
    }

    /** Evaluates the script in this scope; a script error is thrown as JSException. */
    public JSValue evaluateScript(final String script, final String sourceURL, final int startingLineNumber) {
        // Only this three-argument form exists, and it throws even with a handler set, whereas
        // LiquidCore also has evaluateScript(script) and passes errors to a set handler instead of
        // throwing.
        try {
            return run(new Action<JSValue>() {
                @Override
                public JSValue run(Context cx) {
                    Object result = cx.evaluateString(scope, script, sourceURL, startingLineNumber, null);
                    return wrap(result);
                }
            });
        } catch (RhinoException e) {
            throw new JSException(e);
        }
    }

    /** Sets a global property; the value is turned into a script value (see JSValue). */
    public void property(final String name, final Object value) {
        // Setter only; LiquidCore also reads a global with property(name).
        run(new Action<Void>() {
            @Override
            public Void run(Context cx) {
                ScriptableObject.putProperty(scope, name, toScript(cx, value));
                return null;
            }
        });
    }

    /**
     * Calls the global function with Java arguments (turned into script values, see JSValue).
     * Unlike JSFunction.call, a script error is always thrown as JSException, never handed to
     * the exception handler.
     */
    public JSValue callFunction(final String name, final Object... args) {
        try {
            return run(new Action<JSValue>() {
                @Override
                public JSValue run(Context cx) {
                    Object f = ScriptableObject.getProperty(scope, name);
                    if (!(f instanceof Function)) {
                        throw ScriptRuntime.constructError("TypeError", name + " is not a function");
                    }
                    return wrap(((Function) f).call(cx, scope, scope, toScriptArgs(cx, args)));
                }
            });
        } catch (RhinoException e) {
            throw new JSException(e);
        }
    }

    // ---- conversions (called with a Context entered and the lock held) ----

    Object[] toScriptArgs(Context cx, Object[] args) {
        if (args == null) {
            // Java's call(x, null) passes no array: one null argument was meant.
            return new Object[]{null};
        }
        Object[] out = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            out[i] = toScript(cx, args[i]);
        }
        return out;
    }

    /**
     * Java value to script value: null and JSONObject.NULL give null, kotlin.Unit undefined,
     * strings, numbers and booleans their script kinds, JSONObject and Map an object,
     * JSONArray, collections and arrays an array (converted deeply), a JSValue its value (a
     * copy through JSON when it belongs to another context), anything else its toString().
     */
    Object toScript(Context cx, Object value) {
        if (value == null || value == JSONObject.NULL) {
            return null;
        }
        if (value instanceof JSValue) {
            JSValue v = (JSValue) value;
            if (v.context == this) {
                return v.value;
            }
            return copyFrom(cx, v);
        }
        if (value instanceof CharSequence) {
            return value.toString();
        }
        if (value instanceof Character) {
            return String.valueOf(value);
        }
        if (value instanceof Boolean) {
            return value;
        }
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return Integer.valueOf(((Number) value).intValue());
        }
        if (value instanceof Number) {
            return Double.valueOf(((Number) value).doubleValue());
        }
        if (value instanceof JSONObject) {
            JSONObject json = (JSONObject) value;
            Scriptable obj = cx.newObject(scope);
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                obj.put(key, obj, toScript(cx, json.opt(key)));
            }
            return obj;
        }
        if (value instanceof JSONArray) {
            JSONArray json = (JSONArray) value;
            Object[] items = new Object[json.length()];
            for (int i = 0; i < items.length; i++) {
                items[i] = toScript(cx, json.opt(i));
            }
            return cx.newArray(scope, items);
        }
        if (value instanceof Map) {
            Scriptable obj = cx.newObject(scope);
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                obj.put(String.valueOf(e.getKey()), obj, toScript(cx, e.getValue()));
            }
            return obj;
        }
        if (value instanceof Collection) {
            List<Object> items = new ArrayList<>();
            for (Object item : (Collection<?>) value) {
                items.add(toScript(cx, item));
            }
            return cx.newArray(scope, items.toArray());
        }
        if (value.getClass().isArray()) {
            Object[] items = new Object[Array.getLength(value)];
            for (int i = 0; i < items.length; i++) {
                items[i] = toScript(cx, Array.get(value, i));
            }
            return cx.newArray(scope, items);
        }
        if ("kotlin.Unit".equals(value.getClass().getName())) {
            return Undefined.instance;
        }
        if (value instanceof Scriptable) {
            return value;
        }
        return value.toString();
    }

    /** A value of another context, copied into this one through JSON (functions don't copy). */
    private Object copyFrom(Context cx, JSValue v) {
        Object raw = v.value;
        if (raw instanceof Function) {
            return Undefined.instance;
        }
        if (raw instanceof Scriptable) {
            String json = v.toJSON();
            return json == null ? Undefined.instance : parseJson(cx, json);
        }
        return raw;
    }

    Object parseJson(Context cx, String json) {
        try {
            return new JsonParser(cx, scope).parseValue(json);
        } catch (JsonParser.ParseException e) {
            throw ScriptRuntime.constructError("SyntaxError", e.getMessage());
        }
    }

    /** JSON text of a script value; null for undefined and functions. */
    String stringify(Context cx, Object value) {
        if (value == null) {
            return "null";
        }
        Object json = NativeJSON.stringify(cx, scope, value, null, null);
        return json instanceof CharSequence ? json.toString() : null;
    }

    /** The most specific JSValue for a script value: a bridge's own JSObject, JSArray, ... */
    JSValue wrap(Object value) {
        if (value instanceof Wrapper) {
            value = ((Wrapper) value).unwrap();
        }
        if (value instanceof ScriptableObject) {
            Object owner = ((ScriptableObject) value).getAssociatedValue(OWNER_KEY);
            if (owner instanceof JSObject && ((JSObject) owner).context == this) {
                return (JSObject) owner;
            }
        }
        if (value instanceof NativeArray) {
            return new JSArray(this, (NativeArray) value);
        }
        if (value instanceof Function) {
            return new JSFunction(this, (Function) value);
        }
        if (value instanceof Scriptable) {
            return new JSObject(this, (Scriptable) value);
        }
        JSValue v = new JSValue();
        v.init(this, value instanceof CharSequence ? value.toString() : value);
        return v;
    }

    /**
     * Script value to the Java type a bridge method declares: String, the primitive and boxed
     * numbers and booleans, JSONObject, JSONArray, JSValue and its subclasses, or Object (where
     * strings, numbers and booleans arrive as Java values, arrays as JSArray, functions as
     * JSFunction and other objects as JSObject). Missing values give null, or 0 and false for
     * primitive types.
     */
    Object toJava(Context cx, Object value, Class<?> type) {
        if (value instanceof Wrapper) {
            value = ((Wrapper) value).unwrap();
        }
        boolean missing = value == null || value == Undefined.instance;
        if (type.isPrimitive()) {
            return toPrimitive(missing ? null : value, type);
        }
        if (missing) {
            return null;
        }
        if (type == String.class || type == CharSequence.class) {
            return ScriptRuntime.toString(value);
        }
        if (type == Integer.class || type == Long.class || type == Double.class || type == Float.class
                || type == Short.class || type == Byte.class || type == Boolean.class) {
            return toPrimitive(value, unbox(type));
        }
        if (type == Number.class) {
            return number(ScriptRuntime.toNumber(value));
        }
        if (type == JSONObject.class || type == JSONArray.class) {
            String text = value instanceof CharSequence ? value.toString() : stringify(cx, value);
            if (text == null) {
                return null;
            }
            try {
                return type == JSONObject.class ? new JSONObject(text) : new JSONArray(text);
            } catch (JSONException e) {
                return null;
            }
        }
        if (JSValue.class.isAssignableFrom(type)) {
            JSValue v = wrap(value);
            return type.isInstance(v) ? v : null;
        }
        if (type == Object.class) {
            if (value instanceof CharSequence) {
                return value.toString();
            }
            if (value instanceof Number) {
                return number(((Number) value).doubleValue());
            }
            if (value instanceof Boolean) {
                return value;
            }
            return wrap(value);
        }
        return type.isInstance(value) ? value : null;
    }

    private static Object number(double d) {
        if (d == Math.rint(d) && d >= Integer.MIN_VALUE && d <= Integer.MAX_VALUE
                && !(d == 0 && 1 / d < 0)) {
            return Integer.valueOf((int) d);
        }
        return Double.valueOf(d);
    }

    private static Class<?> unbox(Class<?> type) {
        if (type == Integer.class) return int.class;
        if (type == Long.class) return long.class;
        if (type == Double.class) return double.class;
        if (type == Float.class) return float.class;
        if (type == Short.class) return short.class;
        if (type == Byte.class) return byte.class;
        return boolean.class;
    }

    private static Object toPrimitive(Object value, Class<?> type) {
        if (type == boolean.class) {
            return value != null && ScriptRuntime.toBoolean(value);
        }
        double d = value == null ? 0 : ScriptRuntime.toNumber(value);
        if (type == int.class) return ScriptRuntime.toInt32(d);
        if (type == long.class) return Double.isNaN(d) ? 0L : (long) d;
        if (type == double.class) return d;
        if (type == float.class) return (float) d;
        if (type == short.class) return (short) ScriptRuntime.toInt32(d);
        if (type == byte.class) return (byte) ScriptRuntime.toInt32(d);
        if (type == char.class) {
            String text = value == null ? "" : ScriptRuntime.toString(value);
            return text.isEmpty() ? '\0' : text.charAt(0);
        }
        return null;
    }
}
