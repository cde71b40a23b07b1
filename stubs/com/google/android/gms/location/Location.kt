// Stand-in for Google Play services' com.google.android.gms.location: the fused location client and the location
// settings check, both answered from Android's LocationManager (its GPS provider).
package com.google.android.gms.location

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class LocationRequest private constructor() {
    internal var priority = PRIORITY_BALANCED_POWER_ACCURACY
    internal var intervalMillis = 3_600_000L

    fun setPriority(priority: Int) = apply { this.priority = priority }
    fun setInterval(millis: Long) = apply { intervalMillis = millis }

    companion object {
        const val PRIORITY_HIGH_ACCURACY = 100
        const val PRIORITY_BALANCED_POWER_ACCURACY = 102

        @JvmStatic
        fun create() = LocationRequest()
    }
}

class LocationResult(val locations: List<Location>) {
    val lastLocation: Location? get() = locations.lastOrNull()
}

class LocationAvailability(val isLocationAvailable: Boolean)

abstract class LocationCallback {
    open fun onLocationResult(locationResult: LocationResult?) {}
    open fun onLocationAvailability(locationAvailability: LocationAvailability) {}
}

private fun locationManager(context: Context) =
    context.applicationContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager

class FusedLocationProviderClient internal constructor(context: Context) {
    private val manager = locationManager(context)
    private val listeners = HashMap<LocationCallback, LocationListener>()

    /** The last known fix is delivered first, then each new fix of the GPS provider. */
    @SuppressLint("MissingPermission")
    fun requestLocationUpdates(request: LocationRequest?, callback: LocationCallback, looper: Looper?): Task<Void> {
        removeLocationUpdates(callback)
        val handlerLooper = looper ?: Looper.myLooper()!!
        val listener = LocationListener { callback.onLocationResult(LocationResult(listOf(it))) }
        listeners[callback] = listener
        // Only the GPS provider is asked, and the request's priority is not used, unlike the fused
        // provider, which picks and mixes sources by priority; onLocationAvailability is never
        // called here.
        manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request?.intervalMillis ?: 0L, 0f, listener, handlerLooper)
        manager.getLastKnownLocation(LocationManager.GPS_PROVIDER)?.let { last ->
            Handler(handlerLooper).post { if (listeners[callback] === listener) listener.onLocationChanged(last) }
        }
        return Tasks.forResult(null)
    }

    fun removeLocationUpdates(callback: LocationCallback): Task<Void> {
        listeners.remove(callback)?.let { manager.removeUpdates(it) }
        return Tasks.forResult(null)
    }
}

class LocationSettingsRequest private constructor() {
    class Builder {
        fun addLocationRequest(request: LocationRequest) = this
        fun build() = LocationSettingsRequest()
    }
}

class LocationSettingsResponse internal constructor()

object LocationSettingsStatusCodes {
    const val RESOLUTION_REQUIRED = CommonStatusCodes.RESOLUTION_REQUIRED
}

/** Settings are met while the GPS provider is on; else the resolution opens the system's location settings. */
class SettingsClient internal constructor(private val context: Context) {
    fun checkLocationSettings(request: LocationSettingsRequest): Task<LocationSettingsResponse> {
        // The requests added to the builder are dropped, and only the GPS switch is checked,
        // unlike the library, which checks what each added request needs.
        if (locationManager(context).isProviderEnabled(LocationManager.GPS_PROVIDER))
            return Tasks.forResult(LocationSettingsResponse())
        val intent = PendingIntent.getActivity(context, 0, Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), PendingIntent.FLAG_IMMUTABLE)
        return Tasks.forException(ResolvableApiException(Status(LocationSettingsStatusCodes.RESOLUTION_REQUIRED, null, intent)))
    }
}

object LocationServices {
    @JvmStatic
    fun getFusedLocationProviderClient(context: Context) = FusedLocationProviderClient(context)

    @JvmStatic
    fun getSettingsClient(context: Context) = SettingsClient(context)
}
