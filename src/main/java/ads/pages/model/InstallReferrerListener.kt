/*
 * Handles the install referrer client's setup result. Only an OK code triggers
 * InstallReferrerFetcher.fetchReferrer, and any exception it throws is printed instead of
 * propagated. Other codes and disconnection are ignored.
 */
package ads.pages.model

import android.content.Context
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener

class InstallReferrerListener : InstallReferrerStateListener {

    private val context: Context

    constructor(ctx: Context) {
        context = ctx
    }

    override fun onInstallReferrerServiceDisconnected() {
    }

    override fun onInstallReferrerSetupFinished(code: Int) {
        when (code) {
            InstallReferrerClient.InstallReferrerResponse.OK -> {
                try {
                    InstallReferrerFetcher.fetchReferrer()
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            }
        }
    }
}
