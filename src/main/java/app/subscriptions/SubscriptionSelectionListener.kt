/*
 * Callback for reporting a plan's new checked state together with the plan itself.
 */
package app.subscriptions

import xyz.garvira.vxm.model.Subscription

/** Told when the user checks or unchecks a plan in the list. */
interface SubscriptionSelectionListener {
    fun onSelectionChanged(plan: Subscription, isSelected: Boolean)
}
