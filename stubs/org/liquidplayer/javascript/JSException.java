/*
 * Replacement of LiquidCore's JavaScript API (org.liquidplayer.javascript) over Mozilla Rhino
 * 1.7.15, written for this project. Only the members the project uses, plus what its script
 * engine (app.api.request.ApiCommand) needs, are here.
 */
package org.liquidplayer.javascript;

import org.mozilla.javascript.EcmaError;
import org.mozilla.javascript.JavaScriptException;
import org.mozilla.javascript.RhinoException;

/** A script error (a throw, a syntax error, a failing native call) seen from Java. */
public class JSException extends RuntimeException {

    public JSException(String message) {
        super(message);
    }

    JSException(RhinoException cause) {
        super(describe(cause), cause);
    }

    /** The script's stack at the error, one frame a line (empty when unknown). */
    public String stack() {
        Throwable cause = getCause();
        return cause instanceof RhinoException ? ((RhinoException) cause).getScriptStackTrace() : "";
    }

    private static String describe(RhinoException e) {
        String where = e.sourceName() != null ? " (" + e.sourceName() + ":" + e.lineNumber() + ")" : "";
        if (e instanceof JavaScriptException) {
            // a thrown value: Error objects print as "Error: message"
            return ((JavaScriptException) e).details() + where;
        }
        if (e instanceof EcmaError) {
            return ((EcmaError) e).getName() + ": " + ((EcmaError) e).getErrorMessage() + where;
        }
        return e.details() + where;
    }
}
