/*
 * Binds a location message row: a place name and address plus a MapView with a marker at the
 * message's coordinates. The map arrives asynchronously, so bind and onMapReady meet through two
 * fields. setLocation stores the LatLng and redraws only if googleMap is already set, and
 * onMapReady stores the map and redraws only if location is already set. Whichever comes second
 * draws the marker and moves the camera.
 */
package app.chat.holder

import android.content.Context
import android.view.View
import android.widget.TextView
import app.chat.StringUtils
import app.chat.holder2.StatusMessageHolder
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import xyz.garvira.vxm.R
import xyz.garvira.vxm.model.realms.Message
import xyz.garvira.vxm.model.realms.User

class MapLocationViewHolder(context: Context, itemView: View) :
    StatusMessageHolder(context, itemView), OnMapReadyCallback {
    private val placeNameView: TextView = itemView.findViewById(R.id.place_name)
    private val placeAddressView: TextView = itemView.findViewById(R.id.place_address)
    private val mapView: MapView
    private var location: LatLng? = null
    private var googleMap: GoogleMap? = null

    init {
        //initialize map
        mapView = itemView.findViewById(R.id.map_view)
        // The MapView is created with no saved state once per holder, so one map instance serves
        // every message this recycled row shows.
        mapView.onCreate(null)
        mapView.getMapAsync(this)
    }

    override fun bind(message: Message, user: User) {
        super.bind(message, user)
        val latLng = message.location.latLng
        placeAddressView.text = message.location.address
        // With no place name the name view is collapsed, leaving the address alone in the row.
        if (!StringUtils.isEmpty(message.location.name)) {
            placeNameView.text = message.location.name
            placeNameView.visibility = View.VISIBLE
        } else placeNameView.visibility = View.GONE
        setLocation(latLng)
    }

    override fun onMapReady(googleMap: GoogleMap) {
        this.googleMap = googleMap
        MapsInitializer.initialize(context)
        // Disables the map toolbar for this map.
        googleMap.uiSettings.isMapToolbarEnabled = false
        if (location != null) updateMap()
    }

    fun setLocation(latLng: LatLng?) {
        location = latLng
        if (googleMap != null) updateMap()
    }

    protected fun updateMap() {
        // Clearing first removes the marker left by the message this row showed before.
        if (googleMap != null) googleMap!!.clear()
        if (location != null && googleMap != null) {
            googleMap!!.addMarker(
                MarkerOptions()
                    .position(location!!)
            )
        }
        // Zoom 17 is used for every location, whatever area the place covers.
        val update =
            CameraUpdateFactory.newLatLngZoom(location, 17f)
        if (googleMap != null) googleMap!!.moveCamera(update)
    }

}
