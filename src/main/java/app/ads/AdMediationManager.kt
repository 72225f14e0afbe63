/*
 * Downloads the ad mediation config over HTTP, passes the body through ScriptLoader.cacheScript
 * and parses the result with Gson into MediationConfig. fetchConfig enqueues the request.
 * ConfigCallback receives the reply on OkHttp's thread and posts a runnable back to the caller's
 * Handler after 200 ms. That runnable calls saveConfig, which keeps the config only when its
 * version is newer and stores the raw text in SharedPreferences. The Callback then gets onResult
 * or onError on that handler's thread.
 */
package app.ads

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.telephony.TelephonyManager

import app.api.request.NetworkHelper
import app.api.request.ScriptLoader

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import java.io.IOException

class AdMediationManager(context: Context) {
    internal val httpClient: OkHttpClient = NetworkHelper.instance.createHttpClient(null)
    var config: MediationConfig = MediationConfig()
    val preferences: SharedPreferences = context.getSharedPreferences("AD_MEDIATION", Context.MODE_PRIVATE)

    @SuppressLint("DefaultLocale")
    fun fetchConfig(context: Context, url: String, callback: Callback) {
        // Created on the calling thread, which must have a looper, and every Callback method later
        // runs there.
        val handler = Handler()
        val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        // Upper-cased with the default locale, and a null ISO code becomes an empty header value.
        val country = (telephonyManager.simCountryIso ?: "").toUpperCase()
        val requestBuilder = Request.Builder()
        requestBuilder.url(url)
        requestBuilder.header(String(byteArrayOf(85, 115, 101, 114, 45, 65, 103, 101, 110, 116), Charsets.UTF_8), UserAgent.buildUserAgent(null, context))
        requestBuilder.header(String(byteArrayOf(95, 67, 79, 85, 78, 84, 82, 89, 95), Charsets.UTF_8), country)

        httpClient.newCall(requestBuilder.build()).enqueue(ConfigCallback(this, handler, callback))
    }

    fun saveConfig(string: String): Boolean {
        val config: MediationConfig? = try {
            Gson().fromJson(string, MediationConfig::class.java)
        } catch (e: Exception) {
            null
        }
        // Only a strictly higher version replaces the current one. With version 3 loaded, 3 is
        // rejected and 4 is accepted, and any version above the default -100 gets in first.
        // Unparsable text yields false.
        if (config != null && config.version > this.config.version) {
            this.config = config
            preferences.edit().putString("AD_MEDIATION_raw_config", string).apply()
            return true
        }
        return false
    }

    class MediationConfig {
        /**
         * Stays -100 when the JSON has no version field, so such a config never beats the default.
         */
        @SerializedName("version") var version = -100
        @SerializedName("units") var units: MutableMap<String, Unit> = HashMap()

        class Unit {
            // Holds seconds, and AdManager2 multiplies it by 1000 for its load time-out.
            @SerializedName("time_out") var timeOut: Long = 120

            @SerializedName("showing_condition") var showingCondition = ShowingCondition()

            class ShowingCondition {
                @SerializedName("distance") var distance: Long = 0
            }

            @SerializedName("networks") var networks: MutableList<Network> = mutableListOf()

            class Network {
                // Matched against the provider types registered in AdManager2, which skips unknown
                // types.
                @SerializedName("type") var type: String = ""

                @SerializedName("ad_unit_id") @JvmField var adUnitId: String = ""
            }
        }
    }

    class ConfigCallback(private val manager: AdMediationManager, private val handler: Handler,
                         private val callback: Callback) : okhttp3.Callback {
        override fun onFailure(call: Call, e: IOException) {
            handler.postDelayed(ErrorRunnable(this, e), 200)
        }

        override fun onResponse(call: Call, response: Response) {
            // OkHttp calls onResponse for any HTTP status, so an error page body is handled like a
            // config.
            val scriptText = response.body()?.string()
            if (scriptText != null) {
                // A null from cacheScript is reported as an error by ResponseRunnable.
                val rawString = ScriptLoader.cacheScript(scriptText, null)
                handler.postDelayed(ResponseRunnable(this, rawString), 200)
            } else {
                handler.postDelayed(InvalidResponseRunnable(this), 200)
            }
        }

        class ErrorRunnable(private val parent: ConfigCallback, private val e: IOException) : Runnable {
            override fun run() {
                parent.callback.onError(parent.manager, e)
            }

        }

        class ResponseRunnable(private val parent: ConfigCallback, private val s: String?) : Runnable {
            override fun run() {
                if (s == null) {
                    parent.callback.onError(parent.manager, Exception("Can not read the data"))
                    return
                }
                val success = parent.manager.saveConfig(s)
                parent.callback.onResult(parent.manager, success)
            }
        }

        class InvalidResponseRunnable(private val parent: ConfigCallback) : Runnable {
            override fun run() {
                parent.callback.onError(parent.manager, Exception("Response is invalid"))
            }
        }

    }

    interface Callback {
        fun onResult(manager: AdMediationManager, success: Boolean)

        fun onError(manager: AdMediationManager, e: Exception)
    }
}
