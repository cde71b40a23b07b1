package limits

import xyz.garvira.vxm.model.UserCallsSubscriptionResponse

/** Call minutes of a plan, for one-to-one or group calls. */
object CallTimeCalculator {
    /** The plan's minutes. */
    fun getRemainingMinutes(plan: UserCallsSubscriptionResponse, isGroup: Boolean) =
        if (isGroup) plan.allowedGroupMinutes else plan.allowedMinutes

    /** Minutes already used. */
    fun getBonusMinutes(plan: UserCallsSubscriptionResponse, isGroup: Boolean) =
        (if (isGroup) plan.groupUsage else plan.oneToOneUsage) ?: 0L

    /** Minutes a call may still last: none without an active plan. */
    fun getDailyMinutes(plan: UserCallsSubscriptionResponse?, isGroup: Boolean): Long =
        if (plan == null || !plan.isActive) 0L
        else maxOf(0L, getRemainingMinutes(plan, isGroup) - getBonusMinutes(plan, isGroup))
}
