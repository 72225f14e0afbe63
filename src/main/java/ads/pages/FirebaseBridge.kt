/*
 * Lets JavaScript log analytics events, set a user property and join or leave messaging topics.
 * LOG_EVENT turns the JavaScript object into JSON text, reparses it with org.json and copies each
 * top-level value into a Bundle by its parsed type.
 */
package ads.pages

import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.messaging.FirebaseMessaging
import live.coconut.Application
import org.json.JSONObject
import org.liquidplayer.javascript.JSContext

/**
 * Passes its own class and the name "FIREBASE" to BridgeObject.
 */
internal class FirebaseBridge(context: JSContext) : BridgeObject(
    context,
    FirebaseBridge::class.java,
    "FIREBASE"
) {

    @Suppress("UNUSED_PARAMETER")
    fun LOG_EVENT(code: String?, values: org.liquidplayer.javascript.JSObject?) {
        // A null code drops the event; null or unparseable values still log the event, with a null
        // bundle.
        if (code == null) return
        val analytics = FirebaseAnalytics.getInstance(Application.instance)
        var json = values?.toJSON()
        var bundle: Bundle? = null

        if (json != null) {
            var nativeObj: JSONObject? = null
            try {
                // A parse failure is swallowed so the event is still logged without parameters.
                nativeObj = JSONObject(json)
            } catch (e: Exception) { // JSONException
            }

            if (nativeObj != null) {
                bundle = Bundle()
                // Example: {"n":3,"p":1.5,"ok":true,"x":null} gives putInt n 3, putDouble p 1.5,
                // putString ok "true" and putString x "null".
                nativeObj.keys().forEach {
                    val obj: Any = nativeObj.get(it)

                    // Branch order matters. Float and Double keep fractions, a Long (a whole number
                    // beyond int, such as 3000000000) stays a long, and other numbers go through
                    // toInt(). Booleans, nested objects and arrays are stored as strings.
                    when (obj) {
                        is Float -> bundle.putFloat(it, obj as Float)
                        is Double -> bundle.putDouble(it, obj as Double)
                        is Long -> bundle.putLong(it, obj)
                        is Number -> bundle.putInt(it, obj.toInt())
                        else -> bundle.putString(it, obj.toString())
                    }
                }
            }
        }

        // bundle is null unless values parsed into a JSONObject.
        analytics.logEvent(code, bundle)
    }

    @Suppress("UNUSED_PARAMETER")
    fun REG_TOPIC(id: String?) {
        // A null topic id is ignored.
        if (id == null) return
        FirebaseMessaging.getInstance().subscribeToTopic(id)
    }

    @Suppress("UNUSED_PARAMETER")
    fun REMOVE_TOPIC(topic: String?) {
        // A null topic is ignored.
        if (topic == null) return
        FirebaseMessaging.getInstance().unsubscribeFromTopic(topic)
    }

    @Suppress("UNUSED_PARAMETER", "unused")
    fun USER_PROPERTY(name: String, value: String) {
        // Uses the same application-wide analytics instance as LOG_EVENT.
        val analytics = FirebaseAnalytics.getInstance(Application.instance)
        analytics.setUserProperty(name, value)
    }
}
