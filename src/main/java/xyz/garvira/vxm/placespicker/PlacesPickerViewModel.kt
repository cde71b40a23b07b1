/*
 * Supplies the picker with location fixes, nearby venue lists and a no-GPS signal through
 * LiveData. Fused location callbacks push each batch's last fix into locationLiveData. Submitted
 * map positions pass through a subject that is debounced and deduplicated before a coroutine
 * fetches venues and maps them into Place objects. ON_CREATE creates the Job and the
 * LocationRequest, and ON_DESTROY cancels the job and removes location updates, so requesting
 * updates or fetching needs ON_CREATE to have run first.
 */
package xyz.garvira.vxm.placespicker

import android.annotation.SuppressLint
import android.content.Context
import android.location.LocationManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ViewModel
import com.google.android.gms.location.LocationAvailability
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.model.LatLng
import java.util.concurrent.TimeUnit
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.Dispatchers
import io.reactivex.subjects.PublishSubject
import util.LocationUtils

class PlacesPickerViewModel(context: Context, lifecycleOwner: LifecycleOwner) : ViewModel(), LifecycleObserver,
    CoroutineScope {

    /**
     * Created again on each ON_CREATE, so a view model kept across a rotation gets a new job after
     * the old activity's ON_DESTROY cancelled the previous one.
     */
    private lateinit var job: Job
    private var locationRequest: LocationRequest? = null

    private val locationManager =
        context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val locationClient = LocationServices.getFusedLocationProviderClient(context)

    private val locationCallback = object : LocationCallback() {
        override fun onLocationAvailability(locationAvailability: LocationAvailability) {
            super.onLocationAvailability(locationAvailability)
        }

        override fun onLocationResult(locationResult: LocationResult?) {
            super.onLocationResult(locationResult)
            // Only the newest fix in a batch is published; a null result or a null location is
            // ignored.
            locationResult?.lastLocation?.let {
                locationLiveData.setValue(LocationUtils.toLatLng(it))
            }
        }
    }

    private val noGpsEvent = MutableLiveData<Unit>()
    /**
     * Returns the same instance as noGpsEvent; setting Unit again still notifies observers,
     * because setValue dispatches even when the value is unchanged.
     */
    val noGpsLiveData: MutableLiveData<Unit>
        get() {
            return noGpsEvent
        }

    val locationLiveData = MutableLiveData<LatLng>()
    val placesLiveData = MutableLiveData<List<Place>>()
    private val latLngSubject = PublishSubject.create<LatLng>()

    private var placesSource: FoursquareService = FoursquareService.create()

    init {
        lifecycleOwner.lifecycle.addObserver(this)
        // Only the last position after 2 seconds with no new submissions is fetched, and a
        // position equal to the one before it is dropped; for example, three quick pans lead to
        // one fetch for the final center.
        latLngSubject.debounce(2, TimeUnit.SECONDS).distinctUntilChanged().subscribe {
            fetchVenues(it)
        }
    }

    private fun fetchVenues(latLng: LatLng) {
        // Runs on Dispatchers.Main through coroutineContext, so the setValue below happens on the
        // main thread even though debounce emits on a background scheduler.
        launch(job) {
            try {
                val call = placesSource.searchVenues(LocationUtils.toQueryParameter(latLng)).await()
                // The first formatted address and the first category icon are used; a venue
                // without an address gets an empty string, and one without a category gets a null
                // icon.
                placesLiveData.setValue(call.response.venues.map { venue ->
                    Place(
                        venue.name,
                        if (venue.location.formattedAddress.isEmpty()) "" else venue.location.formattedAddress[0],
                        if (venue.categories.isEmpty()) null else venue.categories[0].icon.getIcon(44),
                        LatLng(venue.location.lat, venue.location.lng)
                    )
                })

            } catch (e: Exception) {
                // A failed request is only logged; placesLiveData keeps its previous list.
                e.printStackTrace()
            }
        }
    }

    private fun ensureLocationRequest() {
        // The null check means a later ON_CREATE, for example after a rotation, reuses the
        // existing request.
        if (locationRequest == null) {
            locationRequest = LocationRequest.create().also {
                it.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                // The interval is in milliseconds, so fixes are asked for as often as the provider
                // can supply them.
                it.setInterval(1)
            }
        }
    }

    override val coroutineContext: CoroutineContext
        get() {
            return job + Dispatchers.Main
        }

    @SuppressLint("MissingPermission")
    fun requestLocationUpdates() {
        if (!isGpsEnabled()) {
            emitNoGps()
            return
        }
        // Relies on locationRequest having been built during ON_CREATE.
        locationClient.requestLocationUpdates(locationRequest, locationCallback, null)
    }

    fun submitLocation(latLng: LatLng) {
        if (isGpsEnabled()) {
            latLngSubject.onNext(latLng)
        } else emitNoGps()
    }

    /**
     * Only the GPS provider is checked; other location providers being on does not count.
     */
    private fun isGpsEnabled() = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)

    private fun emitNoGps() = noGpsEvent.setValue(Unit)

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    private fun onCreate() {
        job = Job()
        ensureLocationRequest()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    private fun onStart() {

    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    private fun onStop() {
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    private fun onDestroy() {
        job.cancel()
        // Stops the callback, so no further fixes reach locationLiveData after the owner is
        // destroyed.
        locationClient.removeLocationUpdates(locationCallback)
    }
}
