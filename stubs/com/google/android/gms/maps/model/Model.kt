// Stand-in for Google Maps' com.google.android.gms.maps.model Marker, MarkerOptions and CameraPosition.
package com.google.android.gms.maps.model

class CameraPosition(@JvmField val target: LatLng, @JvmField val zoom: Float)

class Marker internal constructor(var position: LatLng)

class MarkerOptions {
    var position: LatLng? = null
        private set

    fun position(latLng: LatLng) = apply { position = latLng }
}
