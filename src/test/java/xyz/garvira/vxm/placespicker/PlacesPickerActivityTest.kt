/*
 * Robolectric tests of PlacesPickerActivity against a local venue search server, started at the
 * app's places API URL, with location permission granted and GPS on. RxJava's computation
 * scheduler is replaced by a TestScheduler, so the 2 s pause before a nearby search passes only
 * when searchNearby advances it, while the main looper is idled in 50 ms steps. startAt sets the
 * last known GPS location before the activity is built, and waitFor polls until the results
 * arrive. The tests cover centring the map, listing nearest first, returning a picked place, the
 * empty case, location turned off, and recreation.
 */
package xyz.garvira.vxm.placespicker

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.location.Location
import android.location.LocationManager
import android.os.Looper.getMainLooper
import android.provider.Settings
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import foursquare.VenueSearchServer
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import xyz.garvira.vxm.R
import java.time.Duration
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class PlacesPickerActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Virtual time: computation-scheduled work runs only when advanceTimeBy moves this clock
     * forward.
     */
    private val clock = TestScheduler()
    private val locations = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)

    @Before
    fun setUp() {
        // Installed before any activity is built, so the activity's Rx chains pick up the test
        // clock; tearDown restores the real schedulers for other tests.
        RxJavaPlugins.setComputationSchedulerHandler { clock }
        VenueSearchServer.start(app.getString(R.string.places_api_url))
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    }

    @After
    fun tearDown() = RxJavaPlugins.reset()

    private fun startAt(lat: Double, lng: Double): ActivityController<PlacesPickerActivity> {
        // The location must be set before buildActivity, because the activity reads it while it is
        // being set up.
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lng; time = System.currentTimeMillis()
        })
        return Robolectric.buildActivity(PlacesPickerActivity::class.java).setup().also { idle() }
    }

    /**
     * Runs main-looper tasks due within the next 50 ms of looper time, including delayed posts,
     * not only those due now.
     */
    private fun idle() = shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50))

    /**
     * Polls in real time because search results come back on other threads; after 10 s, check
     * throws IllegalStateException with "timed out".
     */
    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
            idle()
        }
    }

    /**
     * getMapAsync delivers through the main looper, so idling is needed before the map is read; !!
     * fails if the map never became ready.
     */
    private fun map(activity: PlacesPickerActivity): GoogleMap {
        var map: GoogleMap? = null
        (activity.supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).getMapAsync { map = it }
        idle()
        return map!!
    }

    /** Switches the nearby list on and lets the 2 s pause before a search pass. */
    private fun searchNearby(activity: PlacesPickerActivity): RecyclerView {
        activity.findViewById<SwitchCompat>(R.id.switch_nearby_places).isChecked = true
        // Moves the virtual clock past the 2 s pause, so the search fires at once instead of
        // waiting in real time.
        clock.advanceTimeBy(2, TimeUnit.SECONDS)
        return activity.findViewById(R.id.rv_places)
    }

    /**
     * Finds only view holders that are laid out, so positions 0–2 must be on screen.
     */
    private fun rowName(list: RecyclerView, position: Int) =
        list.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<TextView>(R.id.tv_place_name).text.toString()

    @Test
    fun showsTheCurrentLocationAndListsNearbyPlacesNearestFirst() {
        val activity = startAt(52.5209, 13.4090).get()
        // The camera must be centred exactly on the last known location.
        assertEquals(LatLng(52.5209, 13.4090), map(activity).cameraPosition.target)

        val list = searchNearby(activity)
        waitFor { list.adapter!!.itemCount > 0 }
        // the nine Berlin places of the data file; the Paris ones are out of reach
        assertEquals(9, list.adapter!!.itemCount)
        assertEquals(listOf("Berliner Fernsehturm", "Alexanderplatz", "Hackescher Markt"), (0..2).map { rowName(list, it) })
    }

    @Test
    fun pickingAPlaceReturnsItToTheCaller() {
        // A point just beside the Louvre, so the first row is that venue, and confirming it
        // returns its name, address and position.
        val activity = startAt(48.8600, 2.3370).get()
        val list = searchNearby(activity)
        waitFor { list.adapter!!.itemCount > 0 }
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()

        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        val place = shadowOf(activity).resultIntent.getParcelableExtra<Place>("place")!!
        assertEquals("Musee du Louvre", place.name)
        assertEquals("Rue de Rivoli, 75001 Paris", place.address)
        assertEquals(LatLng(48.8606, 2.3376), place.latLng)
    }

    @Test
    fun saysSoWhenNoPlaceIsNearby() {
        // A point in the open Atlantic, far from every venue in the data file, so the search ends
        // with the toast and an empty list.
        val list = searchNearby(startAt(40.0, -30.0).get())
        waitFor { ShadowToast.getLatestToast() != null }
        assertEquals(app.getString(R.string.no_places_nearby), ShadowToast.getTextOfLatestToast())
        assertEquals(0, list.adapter!!.itemCount)
    }

    @Test
    fun withoutLocationAsksToTurnItOn() {
        // Disabled before the activity starts, so its location check finds GPS off while it is
        // being set up.
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        val activity = startAt(52.5209, 13.4090).get()
        // Both are checked: a resolution request with request code 100 and an intent to the system
        // location settings.
        assertEquals(100, shadowOf(activity).lastIntentSenderRequest.requestCode)
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).nextStartedActivity.action)
    }

    @Test
    fun afterARotationTheListStillFills() {
        // recreate() rebuilds the activity as a rotation would; the search then runs on the new
        // instance, which must still fill its list.
        val activity = startAt(52.5209, 13.4090).recreate().also { idle() }.get()
        val list = searchNearby(activity)
        waitFor { list.adapter!!.itemCount > 0 }
        assertEquals("Berliner Fernsehturm", rowName(list, 0))
    }
}
