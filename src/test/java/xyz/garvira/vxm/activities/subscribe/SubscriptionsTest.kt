/*
 * Robolectric tests of the subscription screens: the settings entry that shows the current plan
 * and the minutes left, the plan list with the current plan marked, and what subscribing does.
 * Each test starts from a reset database and a freshly signed-in number. The store catalogue holds
 * two plans, and the user has a Basic subscription with 30 one-to-one minutes and 5 group minutes
 * already used. The helpers build ChangeSubscriptionActivity, tap a plan and then Subscribe, and
 * hand back the dialog that follows. A test sets the billing client's next purchase state before
 * subscribing, then checks both the dialog message and the planId stored in the subscription
 * record.
 */
package xyz.garvira.vxm.activities.subscribe

import android.os.Looper
import android.view.View
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import app.chat.FirebaseRefs
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.google.firebase.database.FirebaseDatabase
import keybackup.KeyBackupTest.Companion.signIn
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import xyz.garvira.vxm.R
import xyz.garvira.vxm.activities.settings.SettingsActivity

@RunWith(RobolectricTestRunner::class)
class SubscriptionsTest {
    /**
     * Assigned in setUp; plan() and planId() build the record path from it, so they may only be
     * called after setUp.
     */
    private lateinit var uid: String
    /**
     * Captured once so both dates in setUp are relative to the same instant: subscribed 20 days
     * ago and valid 10 more days, with 86_400_000 ms per day.
     */
    private val now = System.currentTimeMillis()

    @Before
    fun setUp() {
        FirebaseDatabase.resetForTests()
        // A fixed prefix plus a random four-digit suffix, such as "+15550134821", so runs rarely
        // reuse an account.
        uid = signIn("+1555013" + (1000..9999).random())
        // Prices are in micros: 1_990_000 is 1.99, which the list shows as "Basic - $1.99".
        FirebaseRefs.playPlans.setValue(mapOf(
            "basic" to mapOf("planId" to "basic", "name" to "Basic", "description" to "100 minutes", "priceAmountMicros" to 1_990_000,
                "allowedMinutes" to 100, "allowedGroupMinutes" to 20, "maxGroupParticipants" to 4),
            "plus" to mapOf("planId" to "plus", "name" to "Plus", "description" to "500 minutes", "priceAmountMicros" to 4_990_000,
                "allowedMinutes" to 500, "allowedGroupMinutes" to 100, "maxGroupParticipants" to 8)))
        // These usage figures feed the settings test: 100 − 30 = 70 one-to-one minutes left and 20
        // − 5 = 15 group minutes left.
        plan().setValue(mapOf("planId" to "basic", "planName" to "Basic", "allowedMinutes" to 100, "oneToOneUsage" to 30,
            "allowedGroupMinutes" to 20, "groupUsage" to 5, "maxGroupParticipants" to 4, "subscribedAt" to now - 86_400_000L * 20,
            "validUntil" to now + 86_400_000L * 10, "amountMicros" to 1_990_000))
    }

    private fun plan() = FirebaseRefs.mainRef.child("subscriptions").child(uid)

    /**
     * Reads the task's result directly without waiting, so the tests call this only after idle()
     * has run the pending work.
     */
    private fun planId() = plan().child("planId").get().result.value

    /**
     * Runs every queued main-looper task, so posted callbacks, database listeners and dialogs have
     * fired before any assertion.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * setup() drives create, start and resume; idling afterwards lets the plans load into the list
     * before rows() reads it.
     */
    private fun planList() = Robolectric.buildActivity(ChangeSubscriptionActivity::class.java).setup().get().also { idle() }

    /**
     * Reads only the child views the RecyclerView has attached, which is enough here because the
     * two plans are always on screen together.
     */
    private fun ChangeSubscriptionActivity.rows() = findViewById<RecyclerView>(R.id.recyclerView).let { list ->
        (0 until list.childCount).map { list.getChildAt(it) }
    }

    /** Taps the plan's radio button, then Subscribe; the dialog then shown, if any. */
    private fun ChangeSubscriptionActivity.subscribe(name: String): AlertDialog? {
        // Matches by prefix because each label reads "Name - $price"; first throws if no row has
        // that name.
        val radio = rows().map { it.findViewById<RadioButton>(R.id.radio) }.first { it.text.startsWith(name) }
        // The button is marked pressed before the click, so the click looks like a user touch
        // rather than a programmatic one.
        radio.isPressed = true
        radio.performClick()
        findViewById<View>(R.id.btn_subscribe).performClick()
        idle()
        // Gives null if no dialog has ever been shown; tests that expect a dialog unwrap the
        // result with !!.
        return ShadowDialog.getLatestDialog() as AlertDialog?
    }

    private fun AlertDialog.message() = findViewById<TextView>(android.R.id.message)!!.text.toString()

    @Test
    fun theSettingsEntryShowsThePlanAndMinutesLeftAndOpensThePlanList() {
        val host = Robolectric.buildActivity(SettingsActivity::class.java).setup().get().also { idle() }
        host.findViewById<View>(R.id.tv_subscription).performClick()
        idle()
        fun text(id: Int) = host.findViewById<TextView>(id).text.toString()
        assertEquals("Basic", text(R.id.tv_plan))
        // All four texts come from the setUp record: 100 allowed minutes, 100 − 30 and 20 − 5
        // left, and at most 4 group participants.
        assertEquals(listOf("One-to-one calls: 100 minutes", "70 minutes left", "15 minutes left", "Up to 4 people in a group call"),
            listOf(R.id.tv_one_to_one_calls, R.id.tv_one_to_one_minutes_remaining, R.id.tv_group_minutes_remaining,
                R.id.tv_group_call_participants).map(::text))

        host.findViewById<View>(R.id.btn_change_subscription).performClick()
        // Only the component of the started intent is checked; Robolectric records the intent and
        // does not launch the activity.
        assertEquals(ChangeSubscriptionActivity::class.java.name, shadowOf(host).nextStartedActivity.component!!.className)
    }

    @Test
    fun thePlanListShowsThePlansWithTheCurrentOneMarked() {
        val rows = planList().rows()
        assertEquals(listOf("Basic - $1.99", "Plus - $4.99"), rows.map { it.findViewById<RadioButton>(R.id.radio).text.toString() })
        assertEquals(listOf(View.VISIBLE, View.GONE), rows.map { it.findViewById<View>(R.id.tv_current).visibility })
    }

    @Test
    fun subscribingEndsUnpaidWithItsMessageAndNoChangeOfPlan() {
        // No purchase state is set here, so the purchase ends unpaid, and the stored plan must
        // still be Basic.
        val dialog = planList().subscribe("Plus")!!
        assertEquals(dialog.context.getString(R.string.subscription_error_message), dialog.message())
        assertEquals("basic", planId())
    }

    @Test
    fun aPaidPurchaseTheVerifierAcceptsChangesThePlanAndMinutes() {
        // A purchased state lets the verifier accept, so the plan becomes Plus with its catalogue
        // minutes and one-to-one usage set back to 0.
        BillingClient.setNextPurchaseForTest(Purchase.PurchaseState.PURCHASED)
        val dialog = planList().subscribe("Plus")!!
        assertEquals(dialog.context.getString(R.string.subscription_success_message), dialog.message())
        assertEquals("plus", planId())
        // The database returns whole numbers as Long, so the expected values are written as 500L
        // and 0L.
        assertEquals(500L, plan().child("allowedMinutes").get().result.value)
        assertEquals(0L, plan().child("oneToOneUsage").get().result.value)
    }

    @Test
    fun aPendingOrUnverifiedPaymentChangesNoPlan() {
        BillingClient.setNextPurchaseForTest(Purchase.PurchaseState.PENDING)
        val dialog = planList().subscribe("Plus")!!
        assertEquals(dialog.context.getString(R.string.subscription_pending_message), dialog.message())
        assertEquals("basic", planId())

        // The plan is withdrawn after the list was shown: the server finds no plan for the paid purchase.
        val list = planList()
        // The plan is removed only after the list was built, so the list still offers Plus while
        // the server no longer has it.
        FirebaseRefs.playPlans.child("plus").removeValue()
        BillingClient.setNextPurchaseForTest(Purchase.PurchaseState.PURCHASED)
        list.subscribe("Plus")
        assertEquals(list.getString(R.string.error_verifying_payment), ShadowToast.getTextOfLatestToast())
        // The progress indicator must be hidden again after the failure, not left spinning.
        assertEquals(View.GONE, list.findViewById<View>(R.id.progress).visibility)
        assertEquals("basic", planId())
    }
}
