/*
 * Shows the user's call subscription as loaded by SubscriptionViewModel. Each result toggles the
 * spinner and the data layout, then fills the text rows. The fetch is rerun on every resume. The
 * buttons open the in-app plan list or the store's subscription management page for this package.
 * Minutes left come from CallTimeCalculator, separately for one-to-one and group calls.
 */
package xyz.garvira.vxm.activities.subscribe

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import app.chat.LoadState
import app.ui.binding.SubscriptionBinding
import app.viewmodel.SubscriptionViewModel
import limits.CallTimeCalculator
import xyz.garvira.vxm.R
import xyz.garvira.vxm.model.UserCallsSubscriptionResponse
import java.text.DateFormat
import java.util.Date

/** The user's call plan from getUserSubscription: its name, dates and minutes left; opens the plan list. */
class SubscriptionFragment : Fragment() {
    /**
     * Scoped to the fragment, so it outlives view recreation.
     */
    private val viewModel: SubscriptionViewModel by viewModels()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = SubscriptionBinding.inflate(inflater, container, false)
        binding.changeSubscriptionButton.setOnClickListener { ChangeSubscriptionActivity.start(requireContext()) }
        binding.manageSubscriptionsButton.setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(MANAGE_URL + requireContext().packageName)))
        }
        // Tied to the view's lifecycle, so a recreated view never leaves an observer writing into
        // an old binding.
        viewModel.results.observe(viewLifecycleOwner) { result ->
            binding.progressBar.isVisible = result.getStatus() == LoadState.LOADING
            binding.layoutData.isVisible = result.getStatus() != LoadState.LOADING
            // Data that is not a subscription response, as while loading or after an error, is
            // shown as no plan.
            show(binding, result.getData() as? UserCallsSubscriptionResponse, result.getStatus() == LoadState.ERROR)
        }
        return binding.root
    }

    // Fetched again on each return, so a plan changed on the plan list shows.
    override fun onResume() {
        super.onResume()
        viewModel.fetchSubscription()
    }

    private fun show(b: SubscriptionBinding, plan: UserCallsSubscriptionResponse?, failed: Boolean) {
        // The line shows the plan name if there is one, else the error text if the load failed,
        // else "no subscription".
        b.planText.text = plan?.planName ?: getString(if (failed) R.string.error else R.string.no_subscription)
        val details = listOf(b.subscribedAtText, b.expiresAtText, b.oneToOneCallsText, b.oneToOneMinutesRemainingText,
            b.groupCallsMinutesText, b.groupMinutesRemainingText, b.groupCallParticipantsText)
        // With no plan, every detail row is hidden and the method returns before reading any
        // field.
        details.forEach { it.isVisible = plan != null }
        plan ?: return
        val date = DateFormat.getDateInstance(DateFormat.MEDIUM)
        // subscribedAt and validUntil go to Date, so they are epoch milliseconds.
        b.subscribedAtText.text = getString(R.string.subscribed_at, date.format(Date(plan.subscribedAt)))
        // Both branches show the same end date: an active plan reads "valid until" it, an inactive
        // one "expired on" it.
        b.expiresAtText.text = getString(if (plan.isActive) R.string.valid_until else R.string.expired_on, date.format(Date(plan.validUntil)))
        b.oneToOneCallsText.text = getString(R.string.one_to_one_minutes, plan.allowedMinutes)
        // The one-to-one line passes false and the group line below passes true.
        b.oneToOneMinutesRemainingText.text = getString(R.string.minutes_left, CallTimeCalculator.getDailyMinutes(plan, false))
        b.groupCallsMinutesText.text = getString(R.string.group_minutes, plan.allowedGroupMinutes)
        b.groupMinutesRemainingText.text = getString(R.string.minutes_left, CallTimeCalculator.getDailyMinutes(plan, true))
        b.groupCallParticipantsText.text = getString(R.string.group_participants, plan.maxGroupParticipants)
    }

    private companion object {
        /**
         * The package name is appended so the page opens on this app's subscription.
         */
        const val MANAGE_URL = "https://play.google.com/store/account/subscriptions?package="
    }
}
