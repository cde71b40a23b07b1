// Stand-in for Google Maps' com.google.android.gms.maps (SupportMapFragment, MapView, GoogleMap, UiSettings,
// CameraUpdate, CameraUpdateFactory, MapsInitializer, OnMapReadyCallback): a map that keeps its camera and markers
// and draws nothing.
package com.google.android.gms.maps

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions

fun interface OnMapReadyCallback {
    fun onMapReady(map: GoogleMap)
}

class CameraUpdate internal constructor(internal val position: CameraPosition)

object CameraUpdateFactory {
    @JvmStatic
    fun newLatLngZoom(latLng: LatLng?, zoom: Float) = CameraUpdate(CameraPosition(latLng!!, zoom))
}

object MapsInitializer {
    @JvmStatic
    fun initialize(context: Context) = 0
}

class UiSettings internal constructor() {
    var isMapToolbarEnabled = true
}

class GoogleMap internal constructor() {
    fun interface OnCameraIdleListener {
        fun onCameraIdle()
    }

    private val markers = ArrayList<Marker>()
    private var idleListener: OnCameraIdleListener? = null
    val uiSettings = UiSettings()
    var cameraPosition = CameraPosition(LatLng(0.0, 0.0), 2f)
        private set

    fun addMarker(options: MarkerOptions?): Marker? = Marker(options!!.position!!).also { markers += it }

    fun clear() = markers.clear()

    fun setOnCameraIdleListener(listener: OnCameraIdleListener?) {
        idleListener = listener
    }

    /** The camera is at the new position at once; the idle listener hears of it from the main thread. */
    fun moveCamera(update: CameraUpdate) {
        cameraPosition = update.position
        Handler(Looper.getMainLooper()).post { idleListener?.onCameraIdle() }
    }

    /**
     * Jumps at once, unlike the library, which moves the camera over time and reports idle when
     * the animation ends.
     */
    fun animateCamera(update: CameraUpdate) = moveCamera(update)
}

private fun deliver(map: GoogleMap, callback: OnMapReadyCallback) {
    Handler(Looper.getMainLooper()).post { callback.onMapReady(map) }
}

open class SupportMapFragment : Fragment() {
    private val map = GoogleMap()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, state: Bundle?): View =
        FrameLayout(inflater.context)

    fun getMapAsync(callback: OnMapReadyCallback) = deliver(map, callback)
}

open class MapView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    private val map = GoogleMap()

    /**
     * Does nothing, unlike the library's MapView, whose onCreate must be forwarded from the host's
     * lifecycle to create the map.
     */
    fun onCreate(state: Bundle?) {}

    fun getMapAsync(callback: OnMapReadyCallback) = deliver(map, callback)
}
