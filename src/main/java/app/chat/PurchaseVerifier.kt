package app.chat

import com.android.billingclient.api.Purchase
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.functions.HttpsCallableResult
import db.awaitTask

object PurchaseVerifier {
    /** True when the payment is verified, false while it is pending; a refused payment throws. */
    suspend fun verifyPurchase(packageName: String, purchase: Purchase): Boolean {
        // Only the first product is sent, and an empty list throws here.
        val productId = purchase.products[0]
        val params: Map<String, String?> = mapOf(
            "packageName" to packageName,
            "productId" to productId,
            "token" to purchase.purchaseToken
        )
        val task = FirebaseFunctions.getInstance()
            .getHttpsCallable("verifyPlayPayment")
            .call(params)
        val result: HttpsCallableResult = task.awaitTask()

        // A result that is not a HashMap is refused; missing or non-Boolean flags count as false.
        val data = result.data as? HashMap<*, *> ?: throw IllegalStateException("No verdict")
        val success = data["success"] as? Boolean ?: false
        val pending = data["pending"] as? Boolean ?: false
        if (!success && !pending) throw IllegalStateException("Payment not verified")
        return success
    }
}
