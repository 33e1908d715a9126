/*
 * A product of the app whose store id may be null.
 */
package com.obvizo.v2.core.data.models

data class GBAppInfoProduct(
    val productStoreId: String?
)
