package app.subscriptions

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import xyz.garvira.vxm.model.Subscription

class PlanSelectionViewModel : ViewModel() {
    private val selectedPlans = MutableLiveData<Map<String, Boolean>>(emptyMap())

    /**
     * Null when nothing is selected, for example after selectPlan(..., false).
     */
    val selectedPlanId: String?
        get() = selectedPlans.value!!.filterValues { it == true }.entries.firstNotNullOfOrNull { it.key }

    fun selectPlan(subscription: Subscription, selected: Boolean) {
        // Works on a copy so observers get a new map; afterwards at most one plan maps to true.
        val updatedMap = selectedPlans.value!!.toMutableMap()

        // Unselect every plan that is currently selected
        updatedMap.filterValues { it == true }.forEach { (key, _) ->
            updatedMap[key] = false // Set all selected items to false
        }
        // Set the given plan to the requested state
        updatedMap[subscription.planId] = selected

        // Assign the modified map to selectedPlans' value
        selectedPlans.value = updatedMap
    }

    val selectedPlan: LiveData<Map<String, Boolean>> get() = selectedPlans
}
