/*
 * Replacement of LiquidCore's JavaScript API (org.liquidplayer.javascript) over Mozilla Rhino
 * 1.7.15, written for this project. Only the members the project uses, plus what its script
 * engine (app.api.request.ApiCommand) needs, are here.
 */
package org.liquidplayer.javascript;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A script object. A subclass made with JSObject(context, itsClass) is a native module: each
 * public instance method that the class declares or inherits (below JSObject) becomes a function
 * property of the same name, which converts the script's arguments to the method's parameter
 * types (see JSContext#toJava: String, numbers, booleans, JSONObject, JSONArray, JSValue,
 * JSObject, JSArray, JSFunction, Object), calls the method on this instance, and turns its
 * result into a script value (see JSValue). An exception thrown by the method becomes a script
 * error.
 */
public class JSObject extends JSValue {

    /** A script object whose functions are the public methods of iface, called on this object. */
    public JSObject(final JSContext ctx, final Class<?> iface) {
        final Map<String, List<Method>> methods = exposedMethods(iface);
        init(ctx, ctx.run(new JSContext.Action<Object>() {
            @Override
            public Object run(Context cx) {
                ScriptableObject host = (ScriptableObject) cx.newObject(ctx.scope);
                host.associateValue(JSContext.OWNER_KEY, JSObject.this);
                for (Map.Entry<String, List<Method>> e : methods.entrySet()) {
                    HostMethod f = new HostMethod(JSObject.this, e.getKey(), e.getValue());
                    ScriptRuntime.setFunctionProtoAndParent(f, cx, ctx.scope);
                    host.defineProperty(e.getKey(), f, ScriptableObject.READONLY | ScriptableObject.DONTENUM);
                }
                return host;
            }
        }));
    }

    /** Wraps an existing script object. */
    JSObject(JSContext ctx, Scriptable object) {
        init(ctx, object);
    }

    /** Declared without throws so that subclasses may call super.finalize() plainly. */
    @Override
    protected void finalize() {
    }

    private static Map<String, List<Method>> exposedMethods(Class<?> iface) {
        Map<String, List<Method>> byName = new LinkedHashMap<>();
        for (Method m : iface.getMethods()) {
            int mod = m.getModifiers();
            if (Modifier.isStatic(mod) || m.isBridge() || m.isSynthetic()
                    || m.getDeclaringClass().isAssignableFrom(JSObject.class)
                    || "finalize".equals(m.getName()) || overridesBase(m)) {
                continue;
            }
            try {
                m.setAccessible(true);
            } catch (RuntimeException ignored) {
                // a public method of a public class needs no access change
            }
            List<Method> list = byName.get(m.getName());
            if (list == null) {
                list = new ArrayList<>();
                byName.put(m.getName(), list);
            }
            list.add(m);
        }
        return byName;
    }

    /** Overrides of JSValue/JSObject members (toJSON, isNull, ...) are not module functions. */
    private static boolean overridesBase(Method m) {
        try {
            JSObject.class.getMethod(m.getName(), m.getParameterTypes());
            return true;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    /** One module function: picks the overload by argument count and calls it on the target. */
    static final class HostMethod extends BaseFunction {
        private final JSObject target;
        private final String name;
        private final List<Method> overloads;

        HostMethod(JSObject target, String name, List<Method> overloads) {
            this.target = target;
            this.name = name;
            this.overloads = overloads;
        }

        @Override
        public String getFunctionName() {
            return name;
        }

        @Override
        public int getArity() {
            return overloads.get(0).getParameterTypes().length;
        }

        @Override
        public int getLength() {
            return getArity();
        }

        @Override
        public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
            Method m = pick(args.length);
            Class<?>[] types = m.getParameterTypes();
            Object[] javaArgs = new Object[types.length];
            JSContext ctx = target.context;
            for (int i = 0; i < types.length; i++) {
                javaArgs[i] = ctx.toJava(cx, i < args.length ? args[i] : Undefined.instance, types[i]);
            }
            Object result;
            try {
                result = m.invoke(target, javaArgs);
            } catch (InvocationTargetException e) {
                Throwable cause = e.getCause();
                if (cause instanceof JSException && cause.getCause() instanceof RhinoException) {
                    throw (RhinoException) cause.getCause();
                }
                if (cause instanceof RhinoException) {
                    throw (RhinoException) cause;
                }
                throw ScriptRuntime.constructError("Error", name + ": " + cause);
            } catch (IllegalAccessException | IllegalArgumentException e) {
                throw ScriptRuntime.constructError("Error", name + ": " + e);
            }
            if (m.getReturnType() == void.class) {
                return Undefined.instance;
            }
            return ctx.toScript(cx, result);
        }

        /** The overload taking exactly n arguments, else the nearest one taking more, else fewer. */
        private Method pick(int n) {
            Method best = null;
            int bestScore = Integer.MAX_VALUE;
            for (Method m : overloads) {
                int count = m.getParameterTypes().length;
                int score = count == n ? 0 : count > n ? count - n : 1000 + n - count;
                if (score < bestScore) {
                    best = m;
                    bestScore = score;
                }
            }
            return best;
        }
    }
}
