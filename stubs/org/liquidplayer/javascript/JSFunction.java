/*
 * Replacement of LiquidCore's JavaScript API (org.liquidplayer.javascript) over Mozilla Rhino
 * 1.7.15, written for this project. Only the members the project uses, plus what its script
 * engine (app.api.request.ApiCommand) needs, are here.
 */
package org.liquidplayer.javascript;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;

/** A script function: one the script passed (a callback), or one implemented in Java. */
public class JSFunction extends JSObject {

    /** The Java side of a function made with JSFunction(context, name, body). */
    public interface Body {
        /** Returns the function's result (converted as for JSValue); a RuntimeException becomes a script error. */
        Object call(JSValue thisObject, JSValue[] args);
    }

    JSFunction(JSContext ctx, Function function) {
        super(ctx, function);
    }

    /** A script function named name that runs body. */
    public JSFunction(final JSContext ctx, final String name, final Body body) {
        super(ctx, ctx.run(new JSContext.Action<Scriptable>() {
            @Override
            public Scriptable run(Context cx) {
                BaseFunction f = new BaseFunction() {
                    @Override
                    public String getFunctionName() {
                        return name;
                    }

                    @Override
                    public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
                        JSValue[] jsArgs = new JSValue[args.length];
                        for (int i = 0; i < args.length; i++) {
                            jsArgs[i] = ctx.wrap(args[i]);
                        }
                        Object result;
                        try {
                            result = body.call(thisObj == null ? null : ctx.wrap(thisObj), jsArgs);
                        } catch (JSException e) {
                            if (e.getCause() instanceof RhinoException) {
                                throw (RhinoException) e.getCause();
                            }
                            throw ScriptRuntime.constructError("Error", name + ": " + e);
                        } catch (RuntimeException e) {
                            throw ScriptRuntime.constructError("Error", name + ": " + e);
                        }
                        return ctx.toScript(cx, result);
                    }
                };
                ScriptRuntime.setFunctionProtoAndParent(f, cx, ctx.scope);
                return f;
            }
        }));
    }

    /**
     * Runs the function with thisObject as `this` (the global object when null) and the Java
     * arguments turned into script values (see JSValue: strings, numbers, JSONObject, JSONArray,
     * maps, lists, JSValues, ...). A script error is thrown as JSException; when the call is made
     * from Java outside any running script and the context has an exception handler, the handler
     * gets it instead and the call returns undefined.
     */
    public JSValue call(final JSObject thisObject, final Object... args) {
        final boolean nested = JSContext.insideScript();
        try {
            return context.run(new JSContext.Action<JSValue>() {
                @Override
                public JSValue run(Context cx) {
                    Scriptable thiz = thisObject != null && thisObject.context == context
                            ? (Scriptable) thisObject.value : context.scope;
                    Object result = ((Function) value).call(cx, context.scope, thiz, context.toScriptArgs(cx, args));
                    return context.wrap(result);
                }
            });
        } catch (RhinoException e) {
            JSException error = new JSException(e);
            JSContext.IJSExceptionHandler handler = context.getExceptionHandler();
            // Nested calls, made while a script is already running, throw even when a handler is
            // set, so the error goes back to the calling script. LiquidCore instead gives every
            // such error to the context's exception handler whenever one is set.
            if (nested || handler == null) {
                throw error;
            }
            handler.handle(error);
            return context.wrap(Undefined.instance);
        }
    }
}
