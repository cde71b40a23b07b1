/*
 * Converts a platform Location into a Maps LatLng, and a LatLng into a comma-joined latitude and
 * longitude string.
 */
package util

import android.location.Location
import com.google.android.gms.maps.model.LatLng

object LocationUtils {
    @JvmStatic
    fun toLatLng(location: Location) = LatLng(location.latitude, location.longitude)

    /** "lat,lng", the form of a venue search's ll parameter. */
    @JvmStatic
    fun toQueryParameter(latLng: LatLng) = "${latLng.latitude},${latLng.longitude}"
}
