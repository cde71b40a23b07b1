/*
 * Carries a user's call subscription state: validity times, minute allowances, usage and price in
 * micros.
 */
package xyz.garvira.vxm.model

import androidx.annotation.Keep

/**
 * Only the two usage counts and the purchase token may be null.
 */
@Keep
data class UserCallsSubscriptionResponse (
    val validUntil: Long,
    val planId: String,
    val planName: String,
    val allowedMinutes: Long,
    val isActive: Boolean,
    val subscribedAt: Long,
    val allowedGroupMinutes: Long,
    val maxGroupParticipants: Int,
    val groupUsage: Long?,
    val oneToOneUsage: Long?,
    val purchaseToken: String?,
    val amountMicros: Long
)
