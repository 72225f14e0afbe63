/*
 * Replacement of LiquidCore's JavaScript API (org.liquidplayer.javascript) over Mozilla Rhino
 * 1.7.15, written for this project. Only the members the project uses, plus what its script
 * engine (app.api.request.ApiCommand) needs, are here.
 */
package org.liquidplayer.javascript;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;

/**
 * A script value of one JSContext. Made from Java, a value is converted: null and
 * JSONObject.NULL give null, strings, numbers and booleans their script kinds, JSONObject and Map
 * a script object, JSONArray, collections and arrays a script array (deeply), kotlin.Unit
 * undefined; toJSON() gives the JSON text back.
 */
public class JSValue {

    JSContext context;
    /** The Rhino value: null, Undefined, String, Number, Boolean or a Scriptable. */
    Object value;

    /** For subclasses, which set the value themselves. */
    protected JSValue() {
    }

    public JSValue(final JSContext ctx, final Object val) {
        context = ctx;
        value = ctx.run(new JSContext.Action<Object>() {
            @Override
            public Object run(Context cx) {
                return ctx.toScript(cx, val);
            }
        });
    }

    void init(JSContext ctx, Object rhinoValue) {
        context = ctx;
        value = rhinoValue;
    }

    public JSContext getContext() {
        return context;
    }

    /** JSON text of this value (JSON.stringify); null for undefined and functions. */
    public String toJSON() {
        return context.run(new JSContext.Action<String>() {
            @Override
            public String run(Context cx) {
                return context.stringify(cx, value);
            }
        });
    }

    public boolean isUndefined() {
        return value == Undefined.instance || value == Undefined.SCRIPTABLE_UNDEFINED;
    }

    public boolean isNull() {
        return value == null;
    }

    public boolean isString() {
        return value instanceof CharSequence;
    }

    public boolean isObject() {
        return value instanceof Scriptable && !isUndefined();
    }

    /** The script's String() of this value ("null", "undefined", "[object Object]", ...). */
    @Override
    public String toString() {
        return context.run(new JSContext.Action<String>() {
            @Override
            public String run(Context cx) {
                return ScriptRuntime.toString(value);
            }
        });
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof JSValue)) {
            return false;
        }
        JSValue o = (JSValue) other;
        if (o.context != context) {
            return false;
        }
        if (value instanceof Scriptable || o.value instanceof Scriptable) {
            return value == o.value;
        }
        return value == null ? o.value == null : ScriptRuntime.shallowEq(value, o.value);
    }

    @Override
    public int hashCode() {
        if (value instanceof Scriptable) {
            return System.identityHashCode(value);
        }
        if (value instanceof Number) {
            return Double.valueOf(((Number) value).doubleValue()).hashCode();
        }
        return value == null ? 0 : value.hashCode();
    }
}
