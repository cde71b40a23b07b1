package xyz.garvira.vxm.placespicker

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.ui.binding.PlaceItemBinding
import com.bumptech.glide.Glide
import xyz.garvira.vxm.R

/** Rows of nearby places: icon, name and address; a tap is reported to the listener. */
class PlacesAdapter(private val context: Context, private val places: ArrayList<Place>) :
    RecyclerView.Adapter<PlacesAdapter.PlaceHolder>() {

    interface OnPlaceClickListener {
        fun onPlaceClick(view: View, place: Place)
    }

    private var listener: OnPlaceClickListener? = null

    fun setListener(listener: OnPlaceClickListener?) {
        this.listener = listener
    }

    class PlaceHolder(val binding: PlaceItemBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        PlaceHolder(PlaceItemBinding.bind(LayoutInflater.from(context).inflate(R.layout.place_item, parent, false)))

    override fun onBindViewHolder(holder: PlaceHolder, position: Int) {
        val place = places[position]
        holder.binding.placeNameText.text = place.name
        holder.binding.placeAddressText.text = place.address
        Glide.with(context).load(place.icon).placeholder(R.drawable.placeholder_image).into(holder.binding.locationIcon)
        holder.itemView.setOnClickListener { listener?.onPlaceClick(it, place) }
    }

    override fun getItemCount() = places.size
}
