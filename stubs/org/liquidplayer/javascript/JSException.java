/*
 * Replacement of LiquidCore's JavaScript API (org.liquidplayer.javascript) over Mozilla Rhino
 * 1.7.15, written for this project. Only the members the project uses, plus what its script
 * engine (app.api.request.ApiCommand) needs, are here.
 */
package org.liquidplayer.javascript;

import org.mozilla.javascript.RhinoException;

/** A script error (a throw, a syntax error, a failing native call) seen from Java. */
public class JSException extends RuntimeException {

    JSException(RhinoException cause) {
        super(describe(cause), cause);
    }

    private static String describe(RhinoException e) {
        String where = e.sourceName() != null ? " (" + e.sourceName() + ":" + e.lineNumber() + ")" : "";
        // a thrown value (Error objects print as "Error: message") or an EcmaError ("TypeError: message")
        return e.details() + where;
    }
}
