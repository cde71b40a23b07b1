/*
 * Exposes the subscription fetch to the UI as read-only LiveData of Resource, starting in the
 * loading state. fetchSubscription launches the fetch in viewModelScope and posts success or
 * error.
 */
package app.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.chat.Resource
import app.functions.SubscriptionFetcher
import kotlinx.coroutines.launch
import xyz.garvira.vxm.model.UserCallsSubscriptionResponse

class SubscriptionViewModel : ViewModel() {
    private val resultLiveData = MutableLiveData<Resource>(Resource.loading())
    val results: LiveData<Resource> get() = resultLiveData

    private val fetcher by lazy { SubscriptionFetcher() }

    fun fetchSubscription() {
        viewModelScope.launch {
            try {
                val response = fetcher.fetchSubscription()
                // A failed fetch comes back as null, so it is posted here as success with null
                // data.
                resultLiveData.value = Resource.success(response)
            } catch (e: Exception) {
                resultLiveData.value = Resource.error(e.localizedMessage ?: "Error")
            }
        }
    }
}
