/*
 * One reported subscription purchase: its product, token, order id, acknowledgement flag and
 * state.
 */
package com.obvizo.v2.classicV3.core.subscriptions.models

data class GBPurchase(
    val packageName: String,
    val productId: String,
    val purchaseToken: String,
    val orderId: String,
    val isAcknowledged: Boolean,
    val purchaseState: PurchaseState
)
