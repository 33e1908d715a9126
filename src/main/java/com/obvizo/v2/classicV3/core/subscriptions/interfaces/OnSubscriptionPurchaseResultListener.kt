package com.obvizo.v2.classicV3.core.subscriptions.interfaces

import com.obvizo.v2.classicV3.core.subscriptions.models.GBPurchase

/**
 * Implemented by the app that uses the subscription manager to receive purchase results.
 */
interface OnSubscriptionPurchaseResultListener {

    fun onSubscriptionPurchaseSuccess(purchases: ArrayList<GBPurchase>)

    fun onSubscriptionPurchaseFailure()
}
