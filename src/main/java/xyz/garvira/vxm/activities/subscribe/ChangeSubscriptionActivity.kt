/*
 * Shows subscription plans and lets the user buy a plan or switch plans through Google Play
 * Billing. onCreate builds the list and the billing client. Once billing setup reports OK,
 * loadProducts reads plan records from Firebase, fetches the user's current subscription, asks
 * Play for the matching product details, copies prices into the plans and shows them sorted by
 * price. The subscribe button finds the Play product for the view model's selected plan id and,
 * when an active subscription with a purchase token exists, adds replacement params chosen by
 * comparing prices. Purchase results arrive in the billing listener, which verifies the first
 * purchase and shows a success or pending dialog.
 */
package xyz.garvira.vxm.activities.subscribe

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import app.ui.binding.ChangeSubscriptionBinding
import app.chat.FirebaseRefs
import app.chat.PurchaseVerifier
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.QueryProductDetailsParams
import db.awaitTask
import app.functions.SubscriptionFetcher
import kotlinx.coroutines.launch
import app.subscriptions.PlanSelectionViewModel
import app.subscriptions.SubscriptionAdapter
import app.subscriptions.SubscriptionSelectionListener
import xyz.garvira.vxm.R
import xyz.garvira.vxm.model.Subscription
import xyz.garvira.vxm.model.UserCallsSubscriptionResponse

class ChangeSubscriptionActivity : AppCompatActivity() {

    companion object Launcher {
        fun start(context: Context) {
            context.startActivity(Intent(context, ChangeSubscriptionActivity::class.java))
        }
    }

    /**
     * Lazy, so the fetcher is only created when loadProducts first calls fetchSubscription.
     */
    private val paymentRepository by lazy { SubscriptionFetcher() }
    private lateinit var binding: ChangeSubscriptionBinding
    private lateinit var viewModel: PlanSelectionViewModel
    private lateinit var adapter: SubscriptionAdapter

    /**
     * Play product details, assigned only inside the query callback on the main thread. Until then
     * the list is empty, so taps on subscribe find no product and do nothing.
     */
    private var products: List<ProductDetails> = emptyList()
    private var skus: List<QueryProductDetailsParams.Product> = emptyList()
    /**
     * Stays null until loadProducts fetches it. While it is null, subscribe launches a new
     * purchase without replacement params.
     */
    private var currentSubscription: UserCallsSubscriptionResponse? = null
    /**
     * Null until setupBilling runs; every ?. call on it is skipped before that.
     */
    private var billingClient: BillingClient? = null

    /**
     * Only an OK setup result calls loadProducts. Any other result leaves the progress indicator
     * showing and the subscribe button hidden. A disconnect calls this method again straight away,
     * with no delay or retry count.
     */
    private fun connectBillingClient() {
        log("connectGooglePlayBilling")
        billingClient?.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                log("onBillingSetupFinished")
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    loadProducts()
                }
            }

            override fun onBillingServiceDisconnected() {
                connectBillingClient()
            }

        })
    }

    /**
     * The body is empty, so every log call in this class has no effect.
     */
    private fun log(string: String) {
    }


    /**
     * Reads the plans reference once. Children that do not map to Subscription are dropped, and a
     * null snapshot yields an empty list.
     */
    private suspend fun loadSubscriptions(): List<Subscription> {
        val snapshot = FirebaseRefs.playPlans.get().awaitTask()
        return snapshot?.children?.mapNotNull { it.getValue(Subscription::class.java) } ?: emptyList()
    }

    private fun loadProducts() {
        log("getProducts")
        // launchWhenStarted suspends this block while the activity is below STARTED.
        lifecycleScope.launchWhenStarted {
            try {

                val subscriptions = loadSubscriptions()

                // An exception here or in loadSubscriptions reaches the catch below. The product
                // query callback runs later, outside this try.
                currentSubscription = paymentRepository.fetchSubscription()
                log("currentSubscription-> $currentSubscription")


                // Builds one SUBS product per plan, using the plan's planId as the Play product
                // id.
                skus = subscriptions.map {
                    QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(it.planId)
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build()
                }

                log("skus " + skus.size)

                billingClient?.queryProductDetailsAsync(
                    QueryProductDetailsParams.newBuilder()
                        .setProductList(skus)
                        .build()
                ) { billingResult, products ->
                    val activity = this@ChangeSubscriptionActivity
                    // The callback's work is posted to the main looper because it touches views
                    // and the adapter.
                    Handler(Looper.getMainLooper()).post {
                        for (s in subscriptions) {
                            activity.log("PLAN ID -> " + s.planId)
                            activity.log("subscription " + s.name)

                            // Only the first offer and its first pricing phase are read. A plan
                            // with no matching product or offer keeps its existing price fields
                            // and isCurrent flag. For example, a plan "gold" whose first phase
                            // costs 4990000 micros gets priceAmountMicros 4990000 and Play's
                            // formatted price string.
                            val productDetails = products.firstOrNull { it.productId == s.planId }
                            val phase = productDetails?.subscriptionOfferDetails?.getOrNull(0)
                            val offer = phase?.pricingPhases?.pricingPhaseList?.getOrNull(0)
                            if (offer != null) {
                                s.priceAmountMicros = offer.priceAmountMicros
                                s.formattedPrice = offer.formattedPrice
                                s.isCurrent = currentSubscription?.planId == productDetails?.productId
                            }
                        }
                        // Sorts ascending by micros, so the cheapest plan is listed first. The raw
                        // products list is kept for the subscribe button, and the button becomes
                        // visible only here.
                        val sorted = subscriptions.sortedBy { it.priceAmountMicros }
                        activity.products = products
                        activity.log("products becomes " + products.size)
                        adapter.submitItems(sorted)
                        binding.progress.isVisible = false
                        binding.btnSubscribe.isVisible = true
                    }
                }
            } catch (e: Exception) {
                // On failure the progress indicator is hidden but the subscribe button stays
                // hidden, so the screen has no way to purchase.
                log("exception!")
                binding.progress.isVisible = false
                Toast.makeText(this@ChangeSubscriptionActivity, R.string.error, Toast.LENGTH_SHORT)
                    .show()
            }
        }
    }

    /**
     * Builds the client with pending purchases enabled and a listener for results of flows started
     * by launchBillingFlow, then connects. A user cancel shows nothing, and other non-OK codes
     * show an error dialog.
     */
    private fun setupBilling() {
        billingClient =
            BillingClient.newBuilder(applicationContext).enablePendingPurchases()
                .setListener { billingResult, purchases ->
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK &&
                        purchases != null
                    ) {
                        binding.progress.isVisible = true

                        lifecycleScope.launch {
                            // repeatOnLifecycle runs the block again each time the activity
                            // re-enters STARTED, so verification repeats after the app returns to
                            // the foreground.
                            repeatOnLifecycle(Lifecycle.State.STARTED) {
                                // Only the first purchase is verified. An empty list ends the
                                // block without changing the progress indicator.
                                val purchase = purchases.getOrNull(0) ?: return@repeatOnLifecycle
                                try {
                                    // A true result selects the success title and message, false
                                    // selects the pending ones. An exception hides the progress
                                    // indicator and shows a toast.
                                    val paid = PurchaseVerifier.verifyPurchase(
                                        packageName = packageName,
                                        purchase = purchase
                                    )
                                    binding.progress.isVisible = true
                                    val builder = AlertDialog.Builder(this@ChangeSubscriptionActivity)
                                    builder.setTitle(if (paid) R.string.subscription_success else R.string.subscription_pending)
                                    builder.setMessage(if (paid) R.string.subscription_success_message else R.string.subscription_pending_message)
                                    // Confirming the dialog closes this screen.
                                    builder.setPositiveButton(R.string.ok) { _, _ ->
                                        finish()
                                    }
                                    builder.show()
                                } catch (e: Exception) {
                                    binding.progress.isVisible = false
                                    Toast.makeText(this@ChangeSubscriptionActivity, R.string.error_verifying_payment, Toast.LENGTH_SHORT).show()
                                }
                            }
                        }
                    } else if (billingResult.responseCode != BillingClient.BillingResponseCode.USER_CANCELED) {
                        // Handle any other error codes.
                        val builder = AlertDialog.Builder(this@ChangeSubscriptionActivity)
                        builder.setTitle(R.string.subscription_error)
                        builder.setMessage(R.string.subscription_error_message)
                        builder.setPositiveButton(R.string.ok, null)
                        builder.show()
                    }
                }
                .build()

        connectBillingClient()
    }


    /**
     * Selection events from rows go to viewModel.selectPlan. The subscribe button later reads
     * viewModel.selectedPlanId.
     */
    private fun setupRecyclerView() {
        adapter = SubscriptionAdapter(
            viewModel.selectedPlan,
            this
        )
        adapter.listener = (object : SubscriptionSelectionListener {

            override fun onSelectionChanged(
                plan: Subscription,
                isSelected: Boolean
            ) {
                log("onRadioChange")
                viewModel.selectPlan(plan, isSelected)
            }
        })

        binding.recyclerView.layoutManager = LinearLayoutManager(this)
        binding.recyclerView.adapter = adapter
    }


    /**
     * Uses the offer token of the first offer. A product without offers returns without launching
     * anything. Replacement params are set only when the caller passes them.
     */
    private fun launchBillingFlow(product: ProductDetails, upgradeOrDowngrade: BillingFlowParams.SubscriptionUpdateParams?) {
        log("subscribe")

        val token = product.subscriptionOfferDetails?.firstOrNull()?.offerToken ?: return

        val flowBuilder =
            BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(
                    listOf(
                        BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setProductDetails(product)
                            // to get an offer token, call ProductDetails.subscriptionOfferDetails()
                            // for a list of offers that are available to the user
                            .setOfferToken(token)
                            .build()
                    )
                )
                .setIsOfferPersonalized(true)

        if (upgradeOrDowngrade != null) {
            flowBuilder.setSubscriptionUpdateParams(upgradeOrDowngrade)
        }

        billingClient?.launchBillingFlow(this, flowBuilder.build())
    }

    /**
     * Order matters. The binding must exist before setupRecyclerView, the view model before the
     * adapter reads selectedPlan, and the adapter before setupBilling, because loadProducts
     * submits items to it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ChangeSubscriptionBinding.inflate(layoutInflater)
        setContentView(binding.root)
        viewModel = ViewModelProvider(this)[PlanSelectionViewModel::class.java]
        setupRecyclerView()
        setupBilling()


        binding.btnSubscribe.setOnClickListener {
            log("btnSubscribe tapped products length " + this.products.size)
            for (product in products) {
                log("productId " + product.productId + " " + product.title)
            }

            // Matches the selected plan id against Play product ids. With no match the tap does
            // nothing.
            val x = products.firstOrNull { it.productId == viewModel.selectedPlanId }
            log(
                if (x == null)
                "x is null"
                else
                "x is not null " + x.productId + ", " + x.description + ", " + x.name + ", " + x.title
            )

            x?.let { product ->
                val current = currentSubscription
                // Tapping the plan the user already holds as active does nothing.
                if (current?.planId == product.productId && current?.isActive == true) {
                    log("xxxx")
                    return@setOnClickListener
                } else {
                    log("a")
                    // The switch path runs only for an active subscription that has a purchase
                    // token. Otherwise this is a plain new purchase.
                    val flowBuilder = if (current?.purchaseToken != null && current?.isActive == true) {
                        log("b")
                        // The proposed price is the first pricing phase of the first offer. If
                        // there is none, the tap is ignored.
                        val proposed = product.subscriptionOfferDetails?.firstOrNull()?.pricingPhases?.pricingPhaseList?.firstOrNull()?.priceAmountMicros ?: return@setOnClickListener
                        // The current amountMicros is compared directly with the proposed micros.
                        // For example, current 9990000 and proposed 4990000 gives DEFERRED.
                        // Current 4990000 and proposed 9990000 gives CHARGE_PRORATED_PRICE. Equal
                        // prices give CHARGE_FULL_PRICE.
                        val downgradeOrUpgrade = if (current.amountMicros > proposed) {
                            BillingFlowParams.SubscriptionUpdateParams.ReplacementMode.DEFERRED
                        } else if (current.amountMicros < proposed) {
                            BillingFlowParams.SubscriptionUpdateParams.ReplacementMode.CHARGE_PRORATED_PRICE
                        } else {
                            BillingFlowParams.SubscriptionUpdateParams.ReplacementMode.CHARGE_FULL_PRICE
                        }
                        // The old purchase token ties the new purchase to the subscription being
                        // replaced. It was checked non-null in the condition above.
                        BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                            .setOldPurchaseToken(current.purchaseToken!!)
                            .setSubscriptionReplacementMode(downgradeOrUpgrade)
                            .build()

                    } else {
                        log("currentSubscription is null?")
                        log(if (currentSubscription == null) "yes" else "no")
                        null
                    }
                    log("c")
                    launchBillingFlow(product, flowBuilder)
                }
            }
        }
    }

    override fun onDestroy() {
        // Closes the billing connection before the activity is torn down.
        billingClient?.endConnection()
        super.onDestroy()
    }

}
