/*
 * Replacement of LiquidCore's JavaScript API (org.liquidplayer.javascript) over Mozilla Rhino
 * 1.7.15, written for this project. Only the members the project uses, plus what its script
 * engine (app.api.request.ApiCommand) needs, are here.
 */
package org.liquidplayer.javascript;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeArray;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A script array. Iterating it gives its elements as JSValues (JSObject, JSArray or JSFunction
 * where the element is one), read at the time iteration starts. Unlike LiquidCore's generic
 * JSArray&lt;T&gt;, this one is not generic: Kotlin callers test `x is JSArray`.
 */
public class JSArray extends JSObject implements Iterable<JSValue> {

    /** Wraps a script array. */
    JSArray(JSContext ctx, NativeArray array) {
        super(ctx, array);
    }

    /**
     * Iteration is the only list access; LiquidCore's JSArray is a java.util.List with size, get
     * and set.
     */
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
