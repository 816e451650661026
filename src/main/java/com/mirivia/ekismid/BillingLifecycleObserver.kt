/*
 * Connects an activity to Google Play Billing, loads product details into view models, runs
 * purchase flows, and applies bought items to the app's data before consuming them. The billing
 * client connects on ON_CREATE and disconnects on ON_DESTROY; once setup succeeds, product details
 * are fetched for the view models. A start…Flow method queries one product, stores a
 * PurchaseRequest in pendingRequest and opens the billing screen. Play then calls
 * onPurchasesUpdated, which matches the purchase to that request and passes it to a consume
 * method. That method runs as purchaseJob on a main-thread scope: it checks the ad or animal,
 * writes the change, then consumes the token so the product can be bought again.
 */
package com.mirivia.ekismid

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.afollestad.materialdialogs.MaterialDialog
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.consumePurchase
import com.android.billingclient.api.querySkuDetails
import com.mirivia.ekismid.activities.BaseActivity
import com.mirivia.ekismid.model.AnimalProfileExtended
import com.mirivia.ekismid.model.AnimalProfileExtended.AnimalProfileFactory.AnimalStatus
import com.mirivia.ekismid.market.MarketAd
import com.mirivia.ekismid.market.MarketState
import com.mirivia.ekismid.util.awaitDocument
import com.mirivia.ekismid.util.documentMarket
import com.mirivia.ekismid.util.getAnimalProfileRef2
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ValueEventListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import timber.log.Timber

/**
 * The activity both builds the client and hosts the billing screen and dialogs. If
 * skuDetailsListener is null, the market product list is not fetched after setup.
 */
class BillingLifecycleObserver(
    private val activity: BaseActivity,
    private val skuDetailsListener: SkuPacksViewModel?,
    private val unlockAnimalSkuDetailsViewModel: SkuDetailsViewModel
) : LifecycleObserver, PurchasesUpdatedListener, BillingClientStateListener {

    companion object {
        private const val TAG = "InAppBilling"
    }

    /**
     * Remembers what a purchase is for between launching the billing flow and Play's answer,
     * because a Purchase carries only the product key, not the ad or animal it was bought for.
     */
    sealed class PurchaseRequest {
        class MarketSubscriptionRequest(
            val marketSubscriptionType: PublicationPeriod,
            val marketId: String
        ) : PurchaseRequest()

        class UnlockAnimalRequest(
            val animalUnlockProductsType: UnlockType,
            val animalId: String
        ) : PurchaseRequest()
    }

    /**
     * Outcome of the one-shot Realtime Database read made by awaitSnapshot; callers continue on
     * Success and stop on anything else.
     */
    sealed class QueryResult {
        class Success(val dataSnapshot: DataSnapshot) : QueryResult()
        class Failure(error: DatabaseError) : QueryResult()
    }

    /**
     * This object receives purchase updates through setListener, and pending purchases are enabled
     * on the builder.
     */
    private val billingClient: BillingClient =
        BillingClient.newBuilder(activity).enablePendingPurchases().setListener(this).build()

    /**
     * Coroutines start on the main thread without redispatch when already there, so view model
     * updates, database calls and dialogs begin on the UI thread.
     */
    private val scope = CoroutineScope(Job() + Dispatchers.Main.immediate)
    /**
     * Holds the running consume job. While it is active, both consume methods return at once, and
     * startUnlockAnimalFlow does not launch a new flow.
     */
    private var purchaseJob: Job? = null

    /**
     * Set when a billing flow starts and cleared at the end of every onPurchasesUpdated call,
     * whatever the response code.
     */
    private var pendingRequest: PurchaseRequest? = null

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    fun create() {
        // startConnection is asynchronous and reports back in onBillingSetupFinished. Until then
        // isReady is false, so the start…Flow methods do nothing.
        billingClient.startConnection(this)
    }

    /**
     * Requests one in-app product key per PublicationPeriod entry in a single query. On a non-OK
     * code or a null list, nothing is passed to the listener.
     */
    private fun fetchAllMarkerSubscriptionSkuDetails() {
        scope.launch {

            val skuList = ArrayList<String>()

            PublicationPeriod.values().forEach {
                skuList.add(it.key)
            }

            val params = SkuDetailsParams.newBuilder()
            params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP)

            val skuDetailsResult = billingClient.querySkuDetails(params.build())

            if (skuDetailsResult.billingResult.responseCode == BillingClient.BillingResponseCode.OK
                && skuDetailsResult.skuDetailsList != null
            ) {
                skuDetailsListener?.setSkuPacks(skuDetailsResult.skuDetailsList)
            }
        }
    }

    /**
     * Loads only the CLASSIC unlock product and hands the first returned detail to the view model,
     * or null if the list is empty.
     */
    private fun fetchUnlockAnimalSkuDetails() {
        scope.launch {

            val params = SkuDetailsParams.newBuilder()
            params
                .setSkusList(listOf(UnlockType.CLASSIC.unlockKey))
                .setType(BillingClient.SkuType.INAPP)

            val skuDetailsResult = billingClient.querySkuDetails(params.build())

            if (skuDetailsResult.billingResult.responseCode == BillingClient.BillingResponseCode.OK
                && skuDetailsResult.skuDetailsList != null
            ) {
                unlockAnimalSkuDetailsViewModel.setSkuDetails(skuDetailsResult.skuDetailsList!!.firstOrNull())
            }
        }
    }

    private fun launchPurchaseFlow(request: PurchaseRequest, skuDetails: SkuDetails) {

        // Set before launching so that onPurchasesUpdated can match the purchase; the launch
        // result below is logged but not acted on.
        pendingRequest = request

        val billingFlowParams = BillingFlowParams.newBuilder()
        billingFlowParams.setSkuDetails(skuDetails)

        val billingResult = billingClient.launchBillingFlow(activity, billingFlowParams.build())

        Timber.tag(TAG)
            .i("launchPurchaseFlow - billingResult: ${BillingMessages.describe(billingResult.responseCode)}, skuDetails title: ${skuDetails.title}")
    }

    /**
     * Applies a bought publication period to a market ad, then consumes the purchase. It returns
     * early if another consume job is running or if the purchase is not yet PURCHASED, for example
     * while it is still pending.
     */
    private fun consumeMarketSubscriptionPurchase(
        purchase: Purchase,
        marketSubscriptionRequest: PurchaseRequest.MarketSubscriptionRequest
    ) {
        if (purchaseJob?.isActive == true) return
        if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED) return

        purchaseJob = scope.launch {
            // Suspends until the ad document is read and mapped. Any non-success result ends the
            // job without consuming, so the purchase stays owned and can come back later through
            // ITEM_ALREADY_OWNED.
            val marketResult = activity.firestore.documentMarket(marketSubscriptionRequest.marketId).get()
                .awaitDocument { MarketAd.from(it) }

            if (marketResult !is DocumentResult.DocumentSuccess) return@launch

            // Only draft ads or expired published ads get a new publication period
            when (marketResult.document.state) {
                is MarketState.DraftState -> {
                }
                is MarketState.PublishedState -> {
                    // A published ad that has not expired is left unchanged, and its purchase is
                    // not consumed.
                    if (!(marketResult.document.state as MarketState.PublishedState).isExpired()) return@launch
                }
                else -> return@launch
            }

            // The update task is not awaited, so consumption starts right after the write is
            // issued.
            activity.firestore.documentMarket(marketResult.document.animal.id)
                .update(marketSubscriptionRequest.marketSubscriptionType.toPublicationMap())

            // Consuming the token ends ownership so the same product can be bought again. A non-OK
            // consume result is not logged.
            val consumeParams =
                ConsumeParams.newBuilder()
                    .setPurchaseToken(purchase.purchaseToken)
                    .build()

            val consumeResult = billingClient.consumePurchase(consumeParams)

            if (consumeResult.billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                Timber.tag(TAG)
                    .i("Purchase market subscription (${consumeResult.purchaseToken}) is consumed")
            }
        }
    }

    /**
     * Follows the same steps as the market variant, but on the Realtime Database. It reads the
     * animal profile, switches a REGULAR animal to UNLOCKED, consumes the purchase, then shows a
     * success dialog.
     */
    private fun consumeUnlockAnimalPurchase(
        purchase: Purchase,
        unlockAnimalRequest: PurchaseRequest.UnlockAnimalRequest
    ) {
        if (purchaseJob?.isActive == true) return
        if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED) return

        purchaseJob = scope.launch {

            // awaitSnapshot is the member extension defined below; it resumes with Success or
            // Failure for this single read.
            val animalProfileResult =
                activity.database.getAnimalProfileRef2(unlockAnimalRequest.animalId).awaitSnapshot()

            if (animalProfileResult !is QueryResult.Success) return@launch

            // A missing node, a profile that cannot be built, or a status other than REGULAR each
            // stop the job before any write or consume.
            if (!animalProfileResult.dataSnapshot.exists()) return@launch

            val animalProfile = AnimalProfileExtended.from(
                animalProfileResult.dataSnapshot,
                unlockAnimalRequest.animalId
            ) ?: return@launch

            if (animalProfile.status != AnimalStatus.REGULAR) return@launch

            // Only the status child is written; updateChildren leaves the other profile fields as
            // they are.
            val map = HashMap<String, Any>()
            map["status"] = AnimalStatus.UNLOCKED.code

            activity.database.getAnimalProfileRef2(unlockAnimalRequest.animalId).updateChildren(
                map
            )

            val consumeParams =
                ConsumeParams.newBuilder()
                    .setPurchaseToken(purchase.purchaseToken)
                    .build()

            val consumeResult = billingClient.consumePurchase(consumeParams)

            if (consumeResult.billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                Timber.tag(TAG)
                    .i("Purchase unlock animal (${consumeResult.purchaseToken}) is consumed")

                // Shown only after consumption succeeds, using the name read before the status
                // update.
                MaterialDialog.Builder(activity).apply {
                    title(R.string.animal_premium_ask_title)
                    content(activity.getString(R.string.animal_premium_success_content, animalProfile.name))
                    positiveText(android.R.string.ok)
                    show()
                }
            }
        }
    }

    /**
     * Queries the single product for the chosen period. If the product is found and the client is
     * still ready, the request is stored and the flow is launched inline, the same way
     * launchPurchaseFlow does. Nothing happens if the client is not ready.
     */
    fun startMarketSubscriptionFlow(marketSubscriptionType: PublicationPeriod, marketId: String) {
        if (billingClient.isReady) {
            val skuList = ArrayList<String>()
            skuList.add(marketSubscriptionType.key)
            val params = SkuDetailsParams.newBuilder()
            params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP)
            // The callback may arrive after the connection has changed, so isReady is checked
            // again before launching.
            billingClient.querySkuDetailsAsync(params.build()) { billingResult, skuDetailsList ->
                Timber.tag(TAG)
                    .i("startMarketSubscriptionFlow - billingResult: ${BillingMessages.describe(billingResult.responseCode)}, skuDetailsList: ${skuDetailsList?.map { it.title }}")
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                    // The product is matched by sku because the returned list may lack the
                    // requested key.
                    val skuDetails = skuDetailsList.find { it.sku == marketSubscriptionType.key }
                    if (skuDetails != null && billingClient.isReady) {
                        val purchaseRequest = PurchaseRequest.MarketSubscriptionRequest(marketSubscriptionType, marketId)
                        pendingRequest = purchaseRequest
                        val billingFlowParams = BillingFlowParams.newBuilder()
                        billingFlowParams.setSkuDetails(skuDetails)
                        // Launch the billing flow
                        val billingResult2 = billingClient.launchBillingFlow(activity, billingFlowParams.build())
                        Timber.tag(TAG)
                            .i("launchMarketSubscriptionBillingFlow - billingResult: ${BillingMessages.describe(billingResult2.responseCode)}, skuDetails title: ${skuDetails.title}")

                    }
                }
            }
        }
    }

    /**
     * Works like the market flow, but for unlocking an animal, and it also skips launching while a
     * consume job is still active.
     */
    fun startUnlockAnimalFlow(animalUnlockProductsType: UnlockType, animalId: String) {
        if (billingClient.isReady) {

            val params = SkuDetailsParams
                .newBuilder()
                .setSkusList(listOf(animalUnlockProductsType.unlockKey))
                .setType(BillingClient.SkuType.INAPP)

            billingClient.querySkuDetailsAsync(params.build()) { billingResult, skuDetailsList ->

                Timber.tag(TAG)
                    .i("startUnlockAnimalFlow - billingResult: ${BillingMessages.describe(billingResult.responseCode)}, skuDetailsList: ${skuDetailsList?.map { it.title }}")

                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {

                    skuDetailsList.find { it.sku == animalUnlockProductsType.unlockKey }?.let { skuDetails ->
                        if (billingClient.isReady && purchaseJob?.isActive != true) {
                            launchPurchaseFlow(
                                PurchaseRequest.UnlockAnimalRequest(
                                    animalUnlockProductsType,
                                    animalId
                                ),
                                skuDetails
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * Handle a result from querying and purchasing with a list of purchases.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        Timber.tag(TAG)
            .d("onPurchasesUpdated (${activity::class.java.simpleName}) : ${BillingMessages.describe(billingResult.responseCode)}")
        // OK means a purchase just completed. The list is searched for the product of
        // pendingRequest, and that purchase goes to the matching consume method; purchases of
        // other products are ignored.
        when (val responseCode = billingResult.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                if (billingClient.isReady) {
                    when (pendingRequest) {
                        is PurchaseRequest.MarketSubscriptionRequest -> {
                            purchases?.find {
                                it.sku == (pendingRequest as PurchaseRequest.MarketSubscriptionRequest).marketSubscriptionType.key
                            }?.let {
                                consumeMarketSubscriptionPurchase(
                                    it, (pendingRequest as PurchaseRequest.MarketSubscriptionRequest)
                                )
                            }
                        }
                        is PurchaseRequest.UnlockAnimalRequest -> {
                            purchases?.find {
                                it.sku == (pendingRequest as PurchaseRequest.UnlockAnimalRequest).animalUnlockProductsType.unlockKey
                            }?.let {
                                consumeUnlockAnimalPurchase(it, (pendingRequest as PurchaseRequest.UnlockAnimalRequest))
                            }
                        }
                        else -> {}
                    }
                }
            }
            // ITEM_ALREADY_OWNED arises when an earlier purchase of the product was never
            // consumed. The owned purchases returned by queryPurchases are searched, so that
            // purchase is applied and consumed for the current request.
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                if (billingClient.isReady) {
                    val result = billingClient.queryPurchases(BillingClient.SkuType.INAPP)
                    when (pendingRequest) {
                        is PurchaseRequest.MarketSubscriptionRequest -> {
                            result.purchasesList?.find {
                                it.sku == (pendingRequest as PurchaseRequest.MarketSubscriptionRequest).marketSubscriptionType.key
                            }?.let {
                                consumeMarketSubscriptionPurchase(
                                    it,
                                    (pendingRequest as PurchaseRequest.MarketSubscriptionRequest)
                                )
                            }
                        }
                        is PurchaseRequest.UnlockAnimalRequest -> {
                            result.purchasesList?.find {
                                it.sku == (pendingRequest as PurchaseRequest.UnlockAnimalRequest).animalUnlockProductsType.unlockKey
                            }?.let {
                                consumeUnlockAnimalPurchase(
                                    it,
                                    (pendingRequest as PurchaseRequest.UnlockAnimalRequest)
                                )
                            }
                        }
                        else -> {}
                    }
                }
            }
            else -> {
            }
        }
        // Cleared for every response code, including cancellations and errors, so a later update
        // without a new flow matches nothing.
        pendingRequest = null
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun destroy() {
        // Closes the billing connection when the observed lifecycle reaches ON_DESTROY.
        billingClient.endConnection()
    }

    override fun onBillingServiceDisconnected() {
    }

    /**
     * Product details load after each successful setup. The market list is fetched only when a
     * skuDetailsListener was given, while the unlock product is fetched in every case.
     */
    override fun onBillingSetupFinished(billingResult: BillingResult) {
        Timber.tag(TAG).i("onBillingSetupFinished: ${BillingMessages.describe(billingResult.responseCode)}")
        if (billingResult.responseCode ==  BillingClient.BillingResponseCode.OK) {
            skuDetailsListener?.let {
                fetchAllMarkerSubscriptionSkuDetails()
            }
            fetchUnlockAnimalSkuDetails()
        }
    }

    /**
     * Wraps a single-value listener as a suspend call: the first onDataChange or onCancelled
     * resumes the coroutine, and the listener is removed if the waiting coroutine is cancelled
     * first.
     */
    suspend fun DatabaseReference.awaitSnapshot(
        onCancellation: ((Throwable) -> Unit)? = null
    ) = suspendCancellableCoroutine<QueryResult> { cont ->
        val listener = object : ValueEventListener {
            override fun onCancelled(error: DatabaseError) {
                // If the coroutine was already cancelled when resumed, onCancellation runs and the
                // result is not delivered.
                cont.resume(QueryResult.Failure(error),
                    onCancellation = onCancellation)
            }
            override fun onDataChange(snapshot: DataSnapshot) {
                cont.resume(QueryResult.Success(snapshot),
                    onCancellation = onCancellation)
            }
        }
        // A single-value listener fires once and is then detached by the database, so no manual
        // removal is needed after a result.
        addListenerForSingleValueEvent(listener)
        cont.invokeOnCancellation {
            removeEventListener(listener)
        }
    }
}
