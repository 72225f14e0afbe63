/*
 * Replacement of LiquidCore's JavaScript API (org.liquidplayer.javascript) over Mozilla Rhino
 * 1.7.15, written for this project. Only the members the project uses, plus what its script
 * engine (app.api.request.ApiCommand) needs, are here.
 */
package org.liquidplayer.javascript;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Scriptable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * A script array. Iterating it gives its elements as JSValues (JSObject, JSArray or JSFunction
 * where the element is one), read at the time iteration starts. Unlike LiquidCore's generic
 * JSArray&lt;T&gt;, this one is not generic: Kotlin callers test `x is JSArray`.
 */
public class JSArray extends JSObject implements Iterable<JSValue> {

    /** Wraps a script array (argument order differs from the public one: NativeArray is a List). */
    JSArray(NativeArray array, JSContext ctx) {
        super(ctx, array);
    }

    /** A new script array of the given Java items (converted as for JSValue). */
    public JSArray(final JSContext ctx, final Collection<?> items) {
        super(ctx, ctx.run(new JSContext.Action<Scriptable>() {
            @Override
            public Scriptable run(Context cx) {
                return (Scriptable) ctx.toScript(cx, new ArrayList<Object>(items));
            }
        }));
    }

    public JSArray(JSContext ctx) {
        this(ctx, new ArrayList<Object>());
    }

    public int size() {
        return context.run(new JSContext.Action<Integer>() {
            @Override
            public Integer run(Context cx) {
                return (int) ((NativeArray) value).getLength();
            }
        });
    }

    public JSValue get(final int index) {
        return context.run(new JSContext.Action<JSValue>() {
            @Override
            public JSValue run(Context cx) {
                Object v = ((NativeArray) value).get(index);
                return context.wrap(v);
            }
        });
    }

    /** Appends a Java value (converted as for JSValue). */
    public void add(final Object item) {
        context.run(new JSContext.Action<Void>() {
            @Override
            public Void run(Context cx) {
                NativeArray array = (NativeArray) value;
                array.put((int) array.getLength(), array, context.toScript(cx, item));
                return null;
            }
        });
    }

    @Override
    public Iterator<JSValue> iterator() {
        List<JSValue> items = context.run(new JSContext.Action<List<JSValue>>() {
            @Override
            public List<JSValue> run(Context cx) {
                NativeArray array = (NativeArray) value;
                int n = (int) array.getLength();
                List<JSValue> out = new ArrayList<>(n);
                for (int i = 0; i < n; i++) {
                    out.add(context.wrap(array.get(i)));
                }
                return out;
            }
        });
        return items.iterator();
    }
}
