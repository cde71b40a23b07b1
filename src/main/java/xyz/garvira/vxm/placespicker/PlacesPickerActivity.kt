package xyz.garvira.vxm.placespicker

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.widget.CompoundButton
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import base.BaseActivity
import base.MessageSizer
import app.ui.binding.PlacesPickerBinding
import app.chat.Permissions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsResponse
import com.google.android.gms.location.LocationSettingsStatusCodes
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.tasks.Task
import java.util.ArrayList
import xyz.garvira.vxm.R

/**
 * Lets the user pick a location on the map or from a nearby list, and returns it as the "place"
 * extra with RESULT_OK.
 */
class PlacesPickerActivity : BaseActivity(), OnMapReadyCallback,
    PlacesAdapter.OnPlaceClickListener {

    private lateinit var map: GoogleMap
    private var markerOptions: MarkerOptions? = null
    private var marker: Marker? = null

    private lateinit var adapter: PlacesAdapter
    private val places = ArrayList<Place>()

    private lateinit var binding: PlacesPickerBinding

    private lateinit var viewModel: PlacesPickerViewModel

    /**
     * Must match the check in onRequestPermissionsResult; the location settings prompt uses 100
     * instead.
     */
    private val requestCode = 1
    private val permissions = arrayOf(
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION
    )

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        binding = PlacesPickerBinding.inflate(layoutInflater)
        this.setContentView(binding.root)

        viewModel =
            ViewModelProvider(
                this,
                MessageSizer(this, this)
            ).get(PlacesPickerViewModel::class.java).also { lifecycle.addObserver(it) }

        val mapFragment = supportFragmentManager.findFragmentById(
            R.id.map
        ) as SupportMapFragment
        mapFragment.getMapAsync(this)

        setupRecyclerView()

        // The marker is created on the first location fix; later fixes only move it, and the
        // camera follows at zoom 15.
        viewModel.locationLiveData.observe(this) { latLng ->
            if (!::map.isInitialized) return@observe // after a rotation, the fix comes again once the map is ready
            if (marker == null) {
                markerOptions = MarkerOptions().position(latLng)
                marker = map.addMarker(markerOptions)
            }
            marker?.position = latLng
            map.animateCamera(
                CameraUpdateFactory.newLatLngZoom(
                    latLng,
                    15f
                )
            )
        }
        viewModel.placesLiveData.observe(this) { list -> updatePlaces(list) }
        // When GPS is off, the location settings check runs, which can prompt the user to turn it
        // on.
        viewModel.noGpsLiveData.observe(this) { onLocationPermissionGranted() }

        binding.getLocation.setOnClickListener { view -> onMyLocationButtonClick(view) }
        binding.placesBottomsheet.selectThisLocationText.setOnClickListener { view ->
            onConfirmLocationClick(
                view
            )
        }

        binding.placesBottomsheet.nearbyToggle.setOnCheckedChangeListener { button, checked ->
            onNearbyToggled(
                button,
                checked
            )
        }

        adapter.setListener(this)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            this.requestCode -> {
                // One granted permission out of the two is enough to continue; only when both are
                // refused does the screen close.
                if (grantResults.none { it == PackageManager.PERMISSION_GRANTED }) {
                    Toast.makeText(this, R.string.missing_permissions, Toast.LENGTH_LONG).show()
                    finish()
                    return
                }
                viewModel.requestLocationUpdates()
            }
        }
    }

    private fun setupRecyclerView() {
        adapter = PlacesAdapter(this, places)
        binding.placesBottomsheet.placesRecycler.apply {
            this.adapter = this@PlacesPickerActivity.adapter
            layoutManager = LinearLayoutManager(this@PlacesPickerActivity)
        }
    }

    private fun onCameraIdle(map: GoogleMap) {
        // The marker tracks the camera target, so the confirmed location is what sits under it.
        marker?.position = this.map.cameraPosition.target

        // Nearby places are only fetched while the toggle is on, so panning with it off sends no
        // searches.
        if (binding.placesBottomsheet.nearbyToggle.isChecked) {
            viewModel.submitLocation(map.cameraPosition.target)
        }
    }

    @SuppressLint("MissingPermission")
    override fun onMapReady(map: GoogleMap) {
        this.map = map
        map.setOnCameraIdleListener { onCameraIdle(map) }
        requestLocationPermissions()
    }

    private fun requestLocationPermissions() {
        // Only the permissions not yet granted are asked for.
        val permissionsToRequest = permissions.toMutableList().filter { permission ->
            ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED
        }

        // The user is prompted only when every permission is missing. Example: fine granted and
        // coarse missing leaves 1 of 2, so there is no prompt and the flow continues as if both
        // were granted.
        if (permissionsToRequest.size == permissions.size) ActivityCompat.requestPermissions(
            this,
            permissionsToRequest.toTypedArray(),
            requestCode
        )
        else onRequestPermissionsResult(
            requestCode,
            permissions,
            intArrayOf(
                PackageManager.PERMISSION_GRANTED,
                PackageManager.PERMISSION_GRANTED
            )
        )
    }

    private fun checkLocationSettings() {
        val locationRequest = LocationRequest.create()
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)

        val locationSettingsRequest =
            LocationSettingsRequest.Builder().addLocationRequest(locationRequest).build()

        val client = LocationServices.getSettingsClient(this)
        val locationSettingsTask = client.checkLocationSettings(locationSettingsRequest)

        locationSettingsTask.addOnCompleteListener(this::onLocationSettingsResult)
    }

    private fun onLocationSettingsResult(task: Task<LocationSettingsResponse>) {
        try {
            task.getResult(ApiException::class.java)
        } catch (exception: ApiException) {
            when (exception.statusCode) {
                LocationSettingsStatusCodes.RESOLUTION_REQUIRED -> try {
                    val resolvable =
                        exception as ResolvableApiException
                    // 100 must match the request code checked in onActivityResult.
                    resolvable.startResolutionForResult(this, 100)
                } catch (ex: IntentSender.SendIntentException) {
                } catch (ex: ClassCastException) {
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Once the user turns location on, updates restart and the current camera target is
        // searched again if the toggle is on.
        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            viewModel.requestLocationUpdates()
            if (binding.placesBottomsheet.nearbyToggle.isChecked) {
                viewModel.submitLocation(map.cameraPosition.target)
            }
        }
    }

    private fun updatePlaces(list: List<Place>) {
        // Results that arrive after the toggle is switched off are dropped, so a late response
        // cannot refill a list the user just cleared.
        if (binding.placesBottomsheet.nearbyToggle.isChecked) {
            places.clear()
            places.addAll(list)
            adapter.notifyDataSetChanged()
            if (list.isEmpty()) Toast.makeText(this, R.string.no_places_nearby, Toast.LENGTH_SHORT).show()
        }
    }

    private fun onLocationPermissionGranted() {
        checkLocationSettings()
    }

    private fun onMyLocationButtonClick(view: View) {
        requestLocationPermissions()
    }

    private fun onConfirmLocationClick(view: View) {
        showPlaceDialog()
    }

    override fun onPlaceClick(view: View, place: Place) {
        showPlaceDialog(place)
    }

    private fun onNearbyToggled(button: CompoundButton, checked: Boolean) {
        if (checked) {
            if (!Permissions.hasLocationPermission(this)) {
                // Reverting the check calls this listener again with checked false, which clears
                // the list.
                button.toggle()
                Toast.makeText(this, R.string.missing_permissions, Toast.LENGTH_SHORT).show()
            } else {
                viewModel.submitLocation(map.cameraPosition.target)
            }
        } else {
            // Switching off clears the list right away; updatePlaces ignores later results while
            // unchecked.
            places.clear()
            adapter.notifyDataSetChanged()
        }
    }

    private fun showPlaceDialog(place: Place? = null) {
        val alertDialogBuilder = AlertDialog.Builder(this)
        alertDialogBuilder.setTitle(getString(R.string.user_this_location))

        // Name and address are shown only when a list item was tapped; the confirm button passes
        // no place.
        place?.let { alertDialogBuilder.setMessage("${it.name} \n ${it.address}") }

        alertDialogBuilder.setNegativeButton(R.string.change_location, null)
        // A null place makes returnSelectedPlace fall back to the camera target.
        alertDialogBuilder.setPositiveButton(R.string.select, { _, _ -> returnSelectedPlace(place) })
        alertDialogBuilder.show()
    }

    private fun returnSelectedPlace(place: Place?, dialog: DialogInterface? = null, which: Int? = null) {
        val resultIntent = Intent()

        // Without a chosen place, the current camera target is returned
        val selectedPlace = place ?: Place("", "", "", map.cameraPosition.target)
        resultIntent.putExtra("place",selectedPlace)
        setResult(Activity.RESULT_OK, resultIntent)
        finish()
    }
}
