/*
 * Shows a shared-location chat message as an optional place name, an address and a map marker. The
 * GoogleMap arrives asynchronously: init creates the MapView and requests the map, and bind stores
 * the coordinates through setLocation. Whichever of onMapReady or setLocation runs second draws
 * the marker and moves the camera. pendingLatLng is the state that carries the coordinates across
 * that ordering, and googleMap stays null until the callback fires.
 */
package app.chat.holder

import android.content.Context
import android.view.View
import android.widget.TextView
import app.chat.StringUtils
import app.chat.holder2.GroupMessageHolder
import com.google.android.gms.maps.CameraUpdate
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

//location
class LocationViewHolder(context: Context, itemView: View) : GroupMessageHolder(context, itemView), OnMapReadyCallback {
    private val mapView = itemView.findViewById<MapView>(R.id.map_view)
    private val placeNameText = itemView.findViewById<TextView>(R.id.place_name)
    private val placeAddressText = itemView.findViewById<TextView>(R.id.place_address)
    private var googleMap: GoogleMap? = null
    private var pendingLatLng: LatLng? = null
    override fun bind(message: Message, user: User) {
        super.bind(message, user)
        // When the message has no location, the method returns right after the inherited binding
        // and leaves the labels and the map untouched.
        val location = message.location ?: return
        val latLng = location.latLng
        placeAddressText.text = location.address
        // An empty place name hides the name row, so only the address line remains.
        if (!StringUtils.isEmpty(location.name)) {
            placeNameText.text = location.name
            placeNameText.visibility = View.VISIBLE
        } else {
            placeNameText.visibility = View.GONE
        }
        setLocation(latLng)
    }

    override fun onMapReady(map: GoogleMap) {
        googleMap = map
        MapsInitializer.initialize(context)
        map.uiSettings.isMapToolbarEnabled = false
        if (pendingLatLng != null) {
            moveMarkerAndCamera()
        }
    }

    /**
     * The coordinates are stored before the readiness check, so onMapReady can draw them if the
     * map is not ready yet. A null value clears the map without adding a marker once the map
     * exists.
     */
    fun setLocation(latLng: LatLng?) {
        pendingLatLng = latLng
        if (googleMap != null) {
            moveMarkerAndCamera()
        }
    }

    protected fun moveMarkerAndCamera() {
        // The map is cleared first, so a rebound holder shows only the current message's marker.
        // It is cleared even when no coordinates are pending.
        googleMap?.clear()
        val latLng = pendingLatLng ?: return
        googleMap?.addMarker(MarkerOptions().position(latLng))
        // The camera moves without animation, centred on the marker at a fixed zoom of 17.
        val cameraUpdate: CameraUpdate = CameraUpdateFactory.newLatLngZoom(latLng, 17f)
        googleMap?.moveCamera(cameraUpdate)
    }

    init {
        // MapView needs onCreate, here with no saved state, before getMapAsync; the map is then
        // handed back through onMapReady.
        mapView.onCreate(null)
        mapView.getMapAsync(this)
    }
}
