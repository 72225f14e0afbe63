/*
 * Reads the Play install referrer through a connected InstallReferrerClient and parses its query
 * string into a JSON object. It stores that object, together with the click and install
 * timestamps, in shared preferences under DSP_NDDTD. mReferrerClient must be assigned and
 * connected before fetchReferrer runs, and InstallReferrerListener calls fetchReferrer once setup
 * reports OK.
 */
package ads.pages.model

import ads.pages.SystemModule
import com.android.installreferrer.api.InstallReferrerClient
import org.json.JSONObject
import java.net.URLDecoder

object InstallReferrerFetcher {

    /**
     * Reading this before it is assigned throws UninitializedPropertyAccessException.
     */
    lateinit var mReferrerClient: InstallReferrerClient

    fun fetchReferrer() {
        if (!mReferrerClient.isReady) {
            throw IllegalStateException("Service not connected. Please start a connection before using the service.")
        }

        val response = mReferrerClient.installReferrer
        val referrer = response.installReferrer

        if (referrer != null) {
            val clickTime = response.referrerClickTimestampSeconds
            val installTime = response.installBeginTimestampSeconds
            val instantExperienceLaunched = response.googlePlayInstantParam

            // Split the referrer query string into decoded key/value pairs
            val params = referrer.split("&".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

            val data: JSONObject = JSONObject()

            for (param in params) {
                val values = param.split("=", limit = 2)
                // A repeated key keeps the last value; a key without "=" gets "".
                data.put(URLDecoder.decode(values[0], "UTF-8"), URLDecoder.decode(values.getOrElse(1) { "" }, "UTF-8"))
            }

            // An empty referrer splits into no parameters, so nothing is written; "a=1&b=x%20y"
            // stores rf as {"a":"1","b":"x y"}.
            if (data.length() != 0) {
                val editor = SystemModule.PreferencesHolder.getPreferences().edit()

                val jo = JSONObject()

                jo.put("cTime", clickTime)
                jo.put("iTime", installTime)
                jo.put("iel", instantExperienceLaunched)
                jo.put("rf", data)

                editor.putString("DSP_NDDTD", jo.toString())
                // apply writes asynchronously, and a later fetch overwrites the earlier value.
                editor.apply()
            }
        }
    }
}
