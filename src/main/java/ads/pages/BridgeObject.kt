/*
 * Abstract base for JSContext objects, each carrying a name string.
 */
package ads.pages

import org.liquidplayer.javascript.JSContext
import org.liquidplayer.javascript.JSObject

abstract class BridgeObject(context: JSContext, aClass: Class<*>, val name: String) :
    JSObject(context, aClass) {
}
