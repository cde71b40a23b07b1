/*
 * Describes a plan whose price and current-plan flag can still be set after construction.
 */
package xyz.garvira.vxm.model

import androidx.annotation.Keep

@Keep
data class Subscription(
    val name: String = "",
    val description: String = "",
    val planId: String = "",
    var priceAmountMicros: Long? = null,
    var formattedPrice: String = "",
    var isCurrent: Boolean = false
)
