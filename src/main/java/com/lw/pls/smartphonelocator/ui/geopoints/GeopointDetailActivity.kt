/*
 * Shows one geopoint passed in the launching intent: its name, address, distance and a map marker
 * at its centroid, and lets the user queue a check-in for it. onCreate reads the GeopointResponse
 * from the extras first, because initViews, setGeofenceDetail and the later onMapReady callback
 * all read geofence. The map arrives asynchronously through onMapReady, which places a pushpin and
 * animates the camera to it. A check-in click hands the geopoint to GeopointDetailPresenter and
 * then opens a BroadcastFeedbackDialogFragment tagged with the check-in message type.
 */
package com.lw.pls.smartphonelocator.ui.geopoints

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.lw.pls.smartphonelocator.R
import com.lw.pls.smartphonelocator.core.DistanceUnitConverter
import com.lw.pls.smartphonelocator.core.MessageTypeEnum
import com.lw.pls.smartphonelocator.services.clients.GeopointResponse

class GeopointDetailActivity : AppCompatActivity(), OnMapReadyCallback, GeopointDetailPresenter.View, BroadcastFeedbackDialogFragment.BroadcastFeedbackDialogListener {

    // region variables properties

    private val presenter = GeopointDetailPresenter(this)
    private lateinit var btnCheckIn: Button
    private lateinit var txtZoneName: TextView
    private lateinit var txtZoneAdress: TextView
    private lateinit var geofence: GeopointResponse
    private lateinit var txtZoneDistance: TextView
    private lateinit var map: GoogleMap

    // endregion variables properties

    // region ACTIVITY METHODS

    /**
     * Called by the Android Framework to initialize the activity
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.geopoint_detail_activity)
        // The non-null cast throws if the "Geofence_detail" extra is absent or of another type, so
        // the caller must always put a GeopointResponse under this key.
        geofence = intent.extras?.get("Geofence_detail") as GeopointResponse
        // Views are looked up before setGeofenceDetail, which writes to the lateinit text views
        // and btnCheckIn and would throw if they were not yet assigned.
        initViews()
        setGeofenceDetail()
    }

    private fun initViews() {
        val mapFragment = supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
        // Registers this activity as the callback, so onMapReady runs later, after onCreate has
        // already set geofence.
        mapFragment.getMapAsync(this)

        val btnBack = findViewById<View>(R.id.btnBackHome)
        btnBack.setOnClickListener {
            navigateToGeopointsActivity()
        }

        btnCheckIn = findViewById(R.id.btnCeckIn)
        btnCheckIn.setOnClickListener {

            presenter.enqueueMessage(geofence)

            // The dialog opens right after the message is enqueued, so it reflects that a check-in
            // was queued, not that it was delivered.
            showFeedback(MessageTypeEnum.Checkin.value)
        }

        txtZoneName = findViewById(R.id.zone_name)
        txtZoneAdress = findViewById(R.id.zone_adress)
        txtZoneDistance = findViewById(R.id.zone_distance)

    }

    private fun showFeedback(messageType: Int) {
        val dialog = BroadcastFeedbackDialogFragment()

        val args = Bundle()
        // The dialog reads the message type from its arguments under this key, so the key must
        // match on both sides.
        args.putInt("MessageTypeFeedback", messageType)
        dialog.arguments = args
        dialog.show(supportFragmentManager, "BroadcastFeedbackDialogFragment")
    }

    private fun setGeofenceDetail() {
        // Only values strictly above 1000 switch to kilometres: 1000 shows as "1000.00m", while
        // 1500 goes through the converter and is shown with "km".
        var meters = geofence.relativeDistance ?: 0.0
        var measureUnit = "m"
        if (geofence.relativeDistance!! > 1000) {
            meters = DistanceUnitConverter.fromMetersToKilometers(meters)
            measureUnit = "km"
        }
        // Check-in is allowed only within 100 m after truncation: 100.9 becomes 100 and enables
        // the button, 101.2 becomes 101 and disables it.
        btnCheckIn.isEnabled = (geofence.relativeDistance!!.toInt() <= 100)

        // String.format without a locale uses the device default, so the decimal separator may be
        // a comma.
        val formattedMeters = String.format("%.2f", meters)
        txtZoneName.text = geofence.name
        txtZoneAdress.text = geofence.address
        txtZoneDistance.text = formattedMeters + measureUnit
    }

    private fun navigateToGeopointsActivity() {
        // Returns to whichever screen opened this one instead of starting a new activity.
        onBackPressed()
    }
    // endregion ACTIVIY METHODS

    // region MAPAS

    override fun onMapReady(googleMap: GoogleMap) {
        val location = LatLng(geofence.centroidLat!!, geofence.centroidLng!!)
        map = googleMap

        val zoneMarker = MarkerOptions().position(location)
                .icon(BitmapDescriptorFactory.fromResource(R.mipmap.pushpin))
                .position(location)
        map.addMarker(zoneMarker)
        // Jumps to the zone at the current zoom first, so the animation below only has to zoom to
        // level 16.
        map.moveCamera(CameraUpdateFactory.newLatLng(location))
        val cameraPosition = CameraPosition.Builder()
                .target(location)      // Sets the center of the map to the zone location
                .zoom(16f)             // Sets the zoom
                .build()               // Creates a CameraPosition from the builder

        // Animate the change in camera view
        map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition))
    }

    // endregion MAPAS

    // region IMPLEMENTATION

    override fun hideSheet() {}

    // endregion IMPLEMENTATION

}
