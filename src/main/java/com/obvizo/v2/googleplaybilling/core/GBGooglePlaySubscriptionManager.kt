/*
 * Wraps the Play Billing client for subscriptions in one process-wide object that also serves as
 * its listener for connection, query and purchase callbacks. initBillingClient builds and connects
 * the client. Once setup succeeds, owned subscriptions are queried and passed through
 * handlePurchases to the registered result listener. querySkuDetails loads store details, which
 * are cached in mSkuDetailsList and mapped into mGbSubscriptionsLive. launchSubscriptionFlow
 * depends on that cache and on a ready client, and its outcome also returns through
 * handlePurchases.
 */
package com.obvizo.v2.googleplaybilling.core

import android.app.Activity
import android.content.Context

import androidx.lifecycle.MutableLiveData

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResponseListener
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import com.obvizo.v2.classicV3.core.subscriptions.interfaces.OnSubscriptionPurchaseResultListener
import com.obvizo.v2.classicV3.core.subscriptions.models.GBPurchase
import com.obvizo.v2.classicV3.core.subscriptions.models.GBSkuDetails
import com.obvizo.v2.classicV3.core.subscriptions.models.PurchaseState
import com.obvizo.v2.core.common.utils.GBLog
import com.obvizo.v2.core.data.models.GBAppInfoProduct

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object GBGooglePlaySubscriptionManager : BillingClientStateListener,
    SkuDetailsResponseListener, PurchasesUpdatedListener, PurchasesResponseListener {

    private const val TAG = "GBGooglePlaySubscriptionManager"
    /**
     * Replaced on every initBillingClient call and null until the first one; until then query and
     * launch calls do nothing.
     */
    private var mBillingClient: BillingClient? = null
    private var mPurchaseResultListener: OnSubscriptionPurchaseResultListener? = null

    /**
     * Last successful detail response; launchSubscriptionFlow finds products only here, so details
     * must be loaded before any purchase can start.
     */
    private val mSkuDetailsList: MutableLiveData<ArrayList<SkuDetails>> = MutableLiveData()
    private val mPurchasesList: MutableLiveData<ArrayList<Purchase>> = MutableLiveData()
    /**
     * Public mapped copy of the detail cache for observers, rebuilt by updateGBSubscriptionList.
     */
    val mGbSubscriptionsLive: MutableLiveData<ArrayList<GBSkuDetails>> = MutableLiveData()


    /**
     * postValue sets the value later on the main thread, so right after init the values can still
     * be null; readers guard against that.
     */
    init {
        mSkuDetailsList.postValue(ArrayList())
        mPurchasesList.postValue(ArrayList())
    }

    fun initBillingClient(
        context: Context,
        listener: OnSubscriptionPurchaseResultListener?
    ) {

        GBLog.d(TAG, "initBillingClient")
        val billingClientBuilder = BillingClient.newBuilder(context).apply {
            setListener(this@GBGooglePlaySubscriptionManager)
            enablePendingPurchases()
        }
        mBillingClient = billingClientBuilder.build()
        mPurchaseResultListener = listener

        // A freshly built client is not ready, so this starts the connection; the result arrives
        // in onBillingSetupFinished.
        if (!isBillingClientReady()) {
            mBillingClient!!.startConnection(this@GBGooglePlaySubscriptionManager)
        }
    }


    override fun onBillingServiceDisconnected() {
        GBLog.d(TAG, "onBillingServiceDisconnected")
        // Reconnects at once on every disconnect, with no delay between attempts.
        mBillingClient?.startConnection(this@GBGooglePlaySubscriptionManager)
    }

    override fun onBillingSetupFinished(billingResult: BillingResult) {
        GBLog.d(TAG, "onBillingSetupFinished")
        // A setup result other than OK queries nothing and notifies no listener.
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            //Fetch purchases list once billing is set up
            queryPurchases()
        }
    }


    /**
     * Blank store ids are skipped. The details arrive later in onSkuDetailsResponse, so returning
     * from this function does not mean the cache is filled.
     */
    suspend fun querySkuDetails(subscriptionsProducts: ArrayList<GBAppInfoProduct>) {

        GBLog.d(TAG, "querySkuDetails")
        val subscriptionProductsId = ArrayList<String>()
        for (product in subscriptionsProducts) {
            val productStoreId = product.productStoreId
            if (!productStoreId.isNullOrEmpty()) {
                subscriptionProductsId.add(productStoreId)
            }
        }

        val skuDetailsParams =
            SkuDetailsParams.newBuilder().setSkusList(subscriptionProductsId)
                .setType(BillingClient.SkuType.SUBS)
                .build()

        withContext(Dispatchers.IO) {
            mBillingClient?.querySkuDetailsAsync(skuDetailsParams, this@GBGooglePlaySubscriptionManager)
        }
    }

    override fun onSkuDetailsResponse(
        billingResult: BillingResult,
        skuDetailsList: MutableList<SkuDetails>?
    ) {
        // The callback may come off the main thread; launching on Main allows the value setter. A
        // failed or null response leaves the previous details in place.
        CoroutineScope(Dispatchers.Main).launch {
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                mSkuDetailsList.value = ArrayList(skuDetailsList)
                updateGBSubscriptionList()
            }
        }
    }

    override fun onPurchasesUpdated(
        billingResult: BillingResult,
        purchases: List<Purchase>?
    ) {

        // A null list counts as failure before the code is checked, so even an OK result without
        // purchases is reported as a failure.
        if (purchases == null) {
            mPurchaseResultListener?.onSubscriptionPurchaseFailure()
            return
        }

        // Cancellation and other errors report the same failure; only OK with a list reaches
        // handlePurchases.
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            handlePurchases(purchases)
        } else if (billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            // Handle an error caused by a user cancelling the purchase flow.
            mPurchaseResultListener?.onSubscriptionPurchaseFailure()
        } else {
            // Handle any other error codes.
            mPurchaseResultListener?.onSubscriptionPurchaseFailure()
        }
    }

    fun queryPurchases() {
        if (!isBillingClientReady()) {
            return
        }

        GBLog.d(TAG, "queryPurchases")
        // The result is delivered to onQueryPurchasesResponse.
        CoroutineScope(Dispatchers.IO).launch {
            mBillingClient!!.queryPurchasesAsync(
                BillingClient.SkuType.SUBS,
                this@GBGooglePlaySubscriptionManager
            )
        }
    }

    override fun onQueryPurchasesResponse(
        billingResult: BillingResult,
        purchaseList: MutableList<Purchase>
    ) {
        // The response code is not checked, so the list is stored and forwarded whatever the
        // result; an empty list still yields a success call with an empty list.
        CoroutineScope(Dispatchers.Main).launch {
            mPurchasesList.value = ArrayList(purchaseList)
            handlePurchases(purchaseList)
        }
    }


    /**
     * Shared by new purchases and restored ones, so the listener cannot tell the two apart.
     */
    internal fun handlePurchases(purchasesList: List<Purchase>?) {
        purchasesList ?: return

        val gbPurchaseList = ArrayList<GBPurchase>()

        purchasesList.forEach { purchase ->
            val purchaseState = when (purchase.purchaseState) {
                Purchase.PurchaseState.PURCHASED -> {
                    PurchaseState.PURCHASED
                }
                Purchase.PurchaseState.PENDING -> {
                    PurchaseState.PENDING
                }
                else -> {
                    PurchaseState.UNKNOWN
                }
            }

            // Only the first product id of each purchase is kept; a purchase with skus [a, b] is
            // recorded as a.
            gbPurchaseList.add(
                GBPurchase(
                    purchase.packageName,
                    purchase.skus[0],
                    purchase.purchaseToken,
                    purchase.orderId,
                    purchase.isAcknowledged,
                    purchaseState
                )
            )
        }

        // Called once per batch, whatever states the purchases are in, including pending ones.
        mPurchaseResultListener?.onSubscriptionPurchaseSuccess(gbPurchaseList)

    }


    /**
     * Returns silently when details are not loaded, the client is not ready, or productId is not
     * among the cached skus. The flow's result comes back in onPurchasesUpdated.
     */
    fun launchSubscriptionFlow(context: Activity, productId: String) {
        val skuDetailsValue = mSkuDetailsList.value ?: return

        if (skuDetailsValue.isEmpty() || !isBillingClientReady()) {
            return
        }

        val skuDetails = skuDetailsValue.firstOrNull {
            it.sku == productId
        } ?: return

        val billingFlowParams = BillingFlowParams.newBuilder()
            .setSkuDetails(skuDetails)
            .build()
        mBillingClient!!.launchBillingFlow(context, billingFlowParams)
    }


    private fun isBillingClientReady(): Boolean {
        // False while the client is null as well as while it is disconnected.
        return mBillingClient?.isReady == true
    }

    /**
     * Uses the value setter, so it must run on the main thread, as it does from
     * onSkuDetailsResponse.
     */
    internal fun updateGBSubscriptionList() {
        val gbSubscriptionList = ArrayList<GBSkuDetails>()
        mSkuDetailsList.value?.forEach {
            gbSubscriptionList.add(
                GBSkuDetails(
                    it.sku,
                    it.price,
                    it.title,
                    it.description,
                    it.priceCurrencyCode,
                    it.subscriptionPeriod,
                    it.freeTrialPeriod
                )
            )
        }
        mGbSubscriptionsLive.value = gbSubscriptionList
    }

    /**
     * Clears only the cached lists; the client and listener stay. Because postValue is used, the
     * lists empty asynchronously.
     */
    fun reset() {
        mSkuDetailsList.postValue(ArrayList())
        mGbSubscriptionsLive.postValue(ArrayList())
        mPurchasesList.postValue(ArrayList())
    }

}
