/*
 * Shows subscriptions as radio buttons whose checked state comes from a LiveData map of plan id to
 * selected flag. submitItems replaces the list and redraws every row. Each view holder observes
 * the map for the owner's lifecycle and checks its button from its plan's entry, treating a
 * missing entry as unchecked. Taps are passed to listener with the item and new state, leaving any
 * change to the map to whoever handles that call.
 */
package app.subscriptions

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.LiveData
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import app.ui.binding.RadioItemBinding
import xyz.garvira.vxm.R
import xyz.garvira.vxm.model.Subscription

class SubscriptionAdapter(
    private val radioGroupState: LiveData<Map<String, Boolean>>,
    private val viewLifecycleOwner: LifecycleOwner
) :
    RecyclerView.Adapter<SubscriptionAdapter.SubscriptionViewHolder>() {
    private var items: List<Subscription> = emptyList()
    var listener: SubscriptionSelectionListener? = null

    @SuppressLint("NotifyDataSetChanged")
    fun submitItems(items: List<Subscription>) {
        this.items = items
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SubscriptionViewHolder {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_subscription, parent, false)
        return SubscriptionViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: SubscriptionViewHolder, position: Int) {
        val item = items[position]
        holder.bind(item)
    }

    override fun getItemCount(): Int = items.size

    inner class SubscriptionViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        val binding = RadioItemBinding.bind(itemView)

        init {
            // isPressed keeps callbacks to user touches, so setting isChecked in bind or the
            // observer is not reported back.
            binding.radioButton.setOnCheckedChangeListener { buttonView, isChecked ->
                if (buttonView.isPressed) listener?.onSelectionChanged(
                    items[adapterPosition],
                    isChecked
                )
            }
            // The range check skips holders with no current position or one past a shorter list.
            radioGroupState.observe(viewLifecycleOwner, Observer { state ->
                if (adapterPosition >= 0 && adapterPosition < items.size) {
                    val item = items[adapterPosition]
                    binding.radioButton.isChecked = state[item.planId] ?: false
                }
            })
        }

        fun bind(item: Subscription) {
            // Cleared here because bind never reads the map; a reused holder stays unchecked until
            // the map emits again.
            binding.radioButton.isChecked = false
            binding.radioButton.text = "${item.name} - ${item.formattedPrice}"
            binding.detailsText.text = item.description
            binding.currentText.visibility = if (item.isCurrent) View.VISIBLE else View.GONE
        }
    }
}
