/*
 * States that a reported purchase can carry, including pending and unknown.
 */
package com.obvizo.v2.classicV3.core.subscriptions.models

enum class PurchaseState {
    PURCHASED,
    PENDING,
    UNKNOWN
}
