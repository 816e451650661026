// Stand-in for Google Play Billing Library 3.x with its ktx extensions (com.android.billingclient.api).
// No billing service: a local store lists the app's products, and it answers unpaid. A purchase flow
// ends USER_CANCELED unless a test sets BillingClient.nextPurchaseState first. Results come on the
// main looper.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.UUID
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class BillingResult(val responseCode: Int)

class SkuDetails(val sku: String, val title: String, val priceAmountMicros: Long, val priceCurrencyCode: String = "EUR")

class Purchase(val sku: String, val purchaseToken: String, val purchaseState: Int) {
    object PurchaseState { const val UNSPECIFIED_STATE = 0; const val PURCHASED = 1; const val PENDING = 2 }
    class PurchasesResult(val billingResult: BillingResult, val purchasesList: List<Purchase>?)
}

fun interface PurchasesUpdatedListener { fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) }
fun interface SkuDetailsResponseListener { fun onSkuDetailsResponse(billingResult: BillingResult, skuDetailsList: List<SkuDetails>?) }
fun interface ConsumeResponseListener { fun onConsumeResponse(billingResult: BillingResult, purchaseToken: String) }
interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)
    fun onBillingServiceDisconnected()
}

class SkuDetailsParams(val skusList: List<String>, val skuType: String?) {
    class Builder {
        private var skus = listOf<String>()
        private var type: String? = null
        fun setSkusList(skusList: List<String>) = apply { skus = skusList.toList() }
        fun setType(type: String) = apply { this.type = type }
        fun build() = SkuDetailsParams(skus, type)
    }
    companion object { fun newBuilder() = Builder() }
}

class BillingFlowParams(val skuDetails: SkuDetails?) {
    class Builder {
        private var skuDetails: SkuDetails? = null
        fun setSkuDetails(skuDetails: SkuDetails) = apply { this.skuDetails = skuDetails }
        fun build() = BillingFlowParams(skuDetails)
    }
    companion object { fun newBuilder() = Builder() }
}

class ConsumeParams(val purchaseToken: String) {
    class Builder {
        private lateinit var token: String
        fun setPurchaseToken(purchaseToken: String) = apply { token = purchaseToken }
        fun build() = ConsumeParams(token)
    }
    companion object { fun newBuilder() = Builder() }
}

class BillingClient private constructor(private val listener: PurchasesUpdatedListener) {
    object BillingResponseCode {
        const val SERVICE_TIMEOUT = -3; const val FEATURE_NOT_SUPPORTED = -2; const val SERVICE_DISCONNECTED = -1
        const val OK = 0; const val USER_CANCELED = 1; const val SERVICE_UNAVAILABLE = 2; const val BILLING_UNAVAILABLE = 3
        const val ITEM_UNAVAILABLE = 4; const val DEVELOPER_ERROR = 5; const val ERROR = 6
        const val ITEM_ALREADY_OWNED = 7; const val ITEM_NOT_OWNED = 8
    }
    object SkuType { const val INAPP = "inapp"; const val SUBS = "subs" }

    class Builder {
        private var listener: PurchasesUpdatedListener? = null
        /**
         * Play Billing 3.x makes build() throw unless pending purchases were enabled, but this
         * stub accepts the call as a no-op and builds either way.
         */
        fun enablePendingPurchases() = this
        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }
        fun build() = BillingClient(requireNotNull(listener) { "Please provide a valid listener for purchases updates." })
    }

    var isReady = false
        private set
    private val main = Handler(Looper.getMainLooper())

    private fun result(code: Int) = BillingResult(if (isReady) code else BillingResponseCode.SERVICE_DISCONNECTED)

    fun startConnection(listener: BillingClientStateListener) {
        main.post { isReady = true; listener.onBillingSetupFinished(result(BillingResponseCode.OK)) }
    }

    fun endConnection() { isReady = false }

    fun querySkuDetailsAsync(params: SkuDetailsParams, listener: SkuDetailsResponseListener) {
        main.post {
            // Only INAPP queries find products in this stub, so a SUBS query gets an empty list,
            // while the real library looks up subscriptions.
            val found = store.filter { it.sku in params.skusList && params.skuType == SkuType.INAPP }
            listener.onSkuDetailsResponse(result(BillingResponseCode.OK), found.takeIf { isReady })
        }
    }

    /**
     * The activity is ignored and no purchase screen appears, unlike the real library, which shows
     * Google Play's purchase dialog over it.
     */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        val sku = params.skuDetails?.sku ?: return result(BillingResponseCode.DEVELOPER_ERROR)
        if (!isReady) return BillingResult(BillingResponseCode.SERVICE_DISCONNECTED)
        val state = nextPurchaseState.also { nextPurchaseState = null }
        main.post {
            when {
                owned.any { it.sku == sku } -> listener.onPurchasesUpdated(result(BillingResponseCode.ITEM_ALREADY_OWNED), null)
                state == null -> listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null)
                else -> Purchase(sku, UUID.randomUUID().toString(), state).let {
                    owned += it
                    listener.onPurchasesUpdated(result(BillingResponseCode.OK), mutableListOf(it))
                }
            }
        }
        return result(BillingResponseCode.OK)
    }

    fun queryPurchases(skuType: String) =
        Purchase.PurchasesResult(result(BillingResponseCode.OK), owned.filter { skuType == SkuType.INAPP }.takeIf { isReady })

    fun consumeAsync(params: ConsumeParams, listener: ConsumeResponseListener) {
        main.post {
            val consumed = isReady && owned.removeAll { it.purchaseToken == params.purchaseToken && it.purchaseState == Purchase.PurchaseState.PURCHASED }
            listener.onConsumeResponse(result(if (consumed) BillingResponseCode.OK else BillingResponseCode.ITEM_NOT_OWNED), params.purchaseToken)
        }
    }

    companion object {
        /** Set by tests only: the state of the purchase the next launchBillingFlow delivers; null: the user cancels. */
        var nextPurchaseState: Int? = null
        private val owned = mutableListOf<Purchase>()
        private val store = listOf(
            SkuDetails("days_30", "Publication for 30 days", 9_990_000), SkuDetails("days_60", "Publication for 60 days", 14_990_000),
            SkuDetails("days_90", "Publication for 90 days", 19_990_000), SkuDetails("unlock_animal", "Unlock an animal", 4_990_000)
        )

        /**
         * The context is ignored in this stub, while the real builder keeps it to bind to the Play
         * Store billing service.
         */
        fun newBuilder(context: Context) = Builder()
    }
}

data class SkuDetailsResult(val billingResult: BillingResult, val skuDetailsList: List<SkuDetails>?)
data class ConsumeResult(val billingResult: BillingResult, val purchaseToken: String?)

suspend fun BillingClient.querySkuDetails(params: SkuDetailsParams) = suspendCoroutine<SkuDetailsResult> { c ->
    querySkuDetailsAsync(params) { r, list -> c.resume(SkuDetailsResult(r, list)) }
}

suspend fun BillingClient.consumePurchase(params: ConsumeParams) = suspendCoroutine<ConsumeResult> { c ->
    consumeAsync(params) { r, token -> c.resume(ConsumeResult(r, token)) }
}
