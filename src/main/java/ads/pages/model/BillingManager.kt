package ads.pages.model

import android.content.Context
import android.content.Intent
import android.util.Log

import com.anjlab.android.iab.v3.BillingProcessor
import com.anjlab.android.iab.v3.SkuDetails
import com.anjlab.android.iab.v3.TransactionDetails

import org.json.JSONObject

/**
 * One shared handler for every BillingProcessor callback. Each callback first calls
 * loadOwnedPurchasesFromGoogle() on billingProcessor, and that call is skipped while
 * billingProcessor is null.
 */
object BillingManager : BillingProcessor.IBillingHandler {
    @JvmField
    var billingProcessor: BillingProcessor? = null
    /**
     * On a purchase, listener receives code 0 with the productId and details. On an error it
     * receives the error code with both other arguments null.
     */
    @JvmField
    var listener: ((code: Int, productId: String?, details: TransactionDetails?) -> Unit)? = null
    override fun onBillingInitialized() {
        billingProcessor?.loadOwnedPurchasesFromGoogle()
    }

    override fun onPurchaseHistoryRestored() {
        billingProcessor?.loadOwnedPurchasesFromGoogle()
    }

    override fun onProductPurchased(productId: String, details: TransactionDetails?) {
        billingProcessor?.loadOwnedPurchasesFromGoogle()
        listener?.invoke(0, productId, details)
    }

    override fun onBillingError(errorCode: Int, error: Throwable?) {
        billingProcessor?.loadOwnedPurchasesFromGoogle()
        listener?.invoke(errorCode, null, null)
    }

    fun isPurchaseSupported(context: Context): Boolean {
        if (!BillingProcessor.isIabServiceAvailable(context)) {
            return false
        }
        // One-time purchases are checked against billing API version 3
        val oneTimeSupported = billingProcessor?.let { processor ->
            if (processor.isInitialized) {
                // The library caches a positive result. A false answer or a RemoteException is
                // not cached, so the next call queries the service again.
                processor.isOneTimePurchaseSupported
            } else {
                Log.e("iabv3", "Make sure BillingProcessor was initialized before calling isOneTimePurchaseSupported()")
                false
            }
        } ?: false
        // The subscription check runs only when one-time purchases are supported.
        if (!oneTimeSupported) {
            return false
        }
        // Subscription updates are checked against billing API version 5
        return billingProcessor?.let { processor ->
            processor.isSubscriptionUpdateSupported
        } ?: false
    }

    /**
     * Hands an activity result to the billing processor. True when it was a purchase result the
     * processor consumed; false while there is no processor.
     */
    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        return billingProcessor?.handleActivityResult(requestCode, resultCode, data) ?: false
    }

    /**
     * Every call writes code 0. JSONObject.put removes the key when given null, so null fields are
     * absent from the result rather than present as null.
     */
    fun skuDetailsToJson(details: SkuDetails): JSONObject {
        return JSONObject().apply {
            put("code", 0)
            put("productId", details.productId)
            put("title", details.title)
            put("description", details.description)
            put("currency", details.currency)
            put("priceValue", details.priceValue.toDouble())
            put("priceLong", details.priceLong)
            put("priceText", details.priceText)
            put("introductoryPriceLong", details.introductoryPriceLong)
            put("introductoryPriceText", details.introductoryPriceText)
            put("subscriptionPeriod", details.subscriptionPeriod)
            put("subscriptionFreeTrialPeriod", details.subscriptionFreeTrialPeriod)
            put("haveTrialPeriod", details.haveTrialPeriod)
            put("introductoryPriceValue", details.introductoryPriceValue)
            put("introductoryPricePeriod", details.introductoryPricePeriod)
            put("haveIntroductoryPeriod", details.haveIntroductoryPeriod)
        }
    }
}
