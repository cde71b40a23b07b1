package app.chat

import com.android.billingclient.api.Purchase
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.functions.HttpsCallableResult
import db.awaitTask
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object PurchaseVerifier {
    suspend fun verifyPurchase(packageName: String, purchase: Purchase) {
        // Only the first entry of b() is sent, and an empty list throws here.
        val productId = purchase.b()[0]
        val params: Map<String, String?> = mapOf(
            "packageName" to packageName,
            "productId" to productId,
            "token" to purchase.c()
        )
        val task = FirebaseFunctions.getInstance()
            .getHttpsCallable("verifyPlayPayment")
            .call(params)
        val result: HttpsCallableResult = task.awaitTask()

        // If the result is not a HashMap, the function returns without doing anything more;
        // missing or non-Boolean flags count as false.
        val data = result.data as? HashMap<*, *> ?: return
        val success = data["success"] as? Boolean ?: false
        val pending = data["pending"] as? Boolean ?: false
        withContext(Dispatchers.Main) {

        }
    }
}
