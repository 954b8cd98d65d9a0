/*
 * Lets the user pick a geopoint by panning a Google Map, where the point is always the camera
 * centre. The map loads asynchronously: onMapReady stores it, moves the camera to the last known
 * location from AppStateManager, and only then enables the request-form button. Pressing that
 * button reverse-geocodes the camera centre. If an address is found, the address, latitude and
 * longitude go as extras to RequestCreateGeopointActivity and this screen finishes. If none is
 * found, the press does nothing. The home button acts like the system back press.
 */
package com.lw.pls.smartphonelocator.ui.setgeofencelocation

import android.content.Intent
import android.location.Address
import android.location.Geocoder
import android.os.Bundle
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.firebase.analytics.FirebaseAnalytics
import com.lw.pls.smartphonelocator.R
import com.lw.pls.smartphonelocator.core.AppStateManager
import com.lw.pls.smartphonelocator.ui.geopoints.RequestCreateGeopointActivity
import java.io.IOException
import java.util.Locale

class SetGeopointLocationActivity : AppCompatActivity(), OnMapReadyCallback {

    private lateinit var map: GoogleMap
    private lateinit var firebaseAnalytics: FirebaseAnalytics
    private lateinit var btnGoRequestForm : Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.set_geopoint_location_activity)
        firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        initViews()
    }

    private fun setCurrentLocation() {
        // Builds the target from AppStateManager's last known location, reading it once for
        // latitude and once for longitude.
        val latLng = LatLng(AppStateManager.getLastKnownLocation().lat, AppStateManager.getLastKnownLocation().lng)
        val cameraPosition = CameraPosition.Builder()
            .target(latLng)
            .zoom(16f)
            .build()
        // Uses the lateinit map, so this must run only after onMapReady has assigned it.
        map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition))
    }

    private fun initViews() {
        btnGoRequestForm = findViewById(R.id.btnGoRequestForm)
        // Kept disabled because navigateToRequestForm reads the lateinit map, which exists only
        // after onMapReady runs.
        btnGoRequestForm.isEnabled = false
        val mapFragment = supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
        mapFragment.getMapAsync(this)

        btnGoRequestForm.setOnClickListener {
            navigateToRequestForm()
        }
        findViewById<View>(R.id.btnSetCurrentLocation).setOnClickListener {
            setCurrentLocation()
        }
        findViewById<View>(R.id.btnGoHome).setOnClickListener {
            navigateToGeofenceActivity()
        }
    }

    override fun onMapReady(googleMap: GoogleMap) {
        map = googleMap
        setCurrentLocation()
        // Enabled only after map is assigned, so a click can no longer reach an uninitialised map.
        btnGoRequestForm.isEnabled = true
    }

    private fun logCustomEvent(pLatitude: Double, pLongitude: Double) {
        val params = Bundle()
        params.putDouble("latitude", pLatitude)
        params.putDouble("longitude", pLongitude)
        // Sets the imei user property from AppStateManager before logging, so the event below is
        // logged after the property is in place.
        firebaseAnalytics.setUserProperty("imei", AppStateManager.getImei())
        firebaseAnalytics.logEvent("reverse_geocoding_get", params)
    }

    /**
     * Reverse-geocodes the camera centre to its first address line, or returns "" when none is
     * found or the geocoding service fails. The analytics event is logged only when an address is
     * found.
     */
    private fun getCurrentAddress(): String {
        val geocoder = Geocoder(this, Locale.getDefault())
        // Asks for at most one result. A null result and an IOException from the geocoding service
        // both become an empty list, so the check below handles every failure the same way.
        val addresses: List<Address> = try {
            geocoder.getFromLocation(
                map.cameraPosition.target.latitude,
                map.cameraPosition.target.longitude, 1
            ) ?: listOf()
        } catch (e: IOException) {
            listOf()
        }

        return if (addresses.size > 0) {
            logCustomEvent(map.cameraPosition.target.latitude, map.cameraPosition.target.longitude)
            return addresses[0].getAddressLine(0)
        } else {
            return ""
        }
    }

    private fun navigateToRequestForm() {
        val intent = Intent(this, RequestCreateGeopointActivity::class.java)
        // An empty string means no address was found, so the click leaves the user on this screen
        // with nothing sent.
        if (getCurrentAddress() != "") {
            intent.putExtra("geopointAddress", getCurrentAddress())
            intent.putExtra("geopointLat", map.cameraPosition.target.latitude)
            intent.putExtra("geopointLng", map.cameraPosition.target.longitude)
            startActivity(intent)
            // Finishing removes this screen from the back stack, so backing out of the request
            // form does not return to the map.
            finish()
        }
    }

    private fun navigateToGeofenceActivity() {
        onBackPressed()
    }

}
