/*
 * Calls the getUserSubscription cloud function and parses its result data, through toString, into
 * UserCallsSubscriptionResponse with Gson.
 */
package app.functions

import com.google.firebase.functions.FirebaseFunctions
import com.google.gson.Gson
import db.awaitTask
import xyz.garvira.vxm.model.UserCallsSubscriptionResponse

class SubscriptionFetcher {
    suspend fun fetchSubscription(): UserCallsSubscriptionResponse? {
        // Any exception, from the call or the parsing, yields null, as does null result data.
        return try {
            val fn = FirebaseFunctions.getInstance().getHttpsCallable("getUserSubscription")
            val result = awaitTask(fn.call())
            result.data?.let {
                Gson().fromJson(it.toString(), UserCallsSubscriptionResponse::class.java)
            }
        } catch (e: Exception) { null }
    }
}
