/*
 * Describes one subscription offer: its price and currency, title, description, billing period and
 * free-trial period.
 */
package com.obvizo.v2.classicV3.core.subscriptions.models

data class GBSkuDetails(
    val sku: String,
    val price: String,
    val title: String,
    val description: String,
    val priceCurrencyCode: String,
    val subscriptionPeriod: String,
    val freeTrialPeriod: String
)
