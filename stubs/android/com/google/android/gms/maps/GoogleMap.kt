// Stand-in for the Google Maps SDK's map classes (com.google.android.gms.maps: GoogleMap,
// OnMapReadyCallback, CameraUpdate, CameraUpdateFactory), not the Maps SDK: nothing is drawn; the
// camera and the added markers are kept so screens and tests can read them.
package com.google.android.gms.maps

import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions

class GoogleMap internal constructor() {
    private val markerList = ArrayList<Marker>()

    /** The markers added so far, oldest first. */
    val markers: List<Marker> get() = markerList.toList()

    var cameraPosition: CameraPosition = CameraPosition(LatLng(0.0, 0.0), 2f)
        private set

    fun addMarker(options: MarkerOptions): Marker = Marker(options.position, options.icon).also { markerList.add(it) }

    fun moveCamera(update: CameraUpdate) {
        cameraPosition = update.applyTo(cameraPosition)
    }

    /** Nothing is animated: the camera is set at once. */
    fun animateCamera(update: CameraUpdate) = moveCamera(update)
}

fun interface OnMapReadyCallback {
    fun onMapReady(googleMap: GoogleMap)
}

class CameraUpdate internal constructor(internal val applyTo: (CameraPosition) -> CameraPosition)

object CameraUpdateFactory {
    /** Moves the camera's target, keeping its zoom. */
    @JvmStatic
    fun newLatLng(latLng: LatLng): CameraUpdate = CameraUpdate { CameraPosition(latLng, it.zoom) }

    @JvmStatic
    fun newCameraPosition(cameraPosition: CameraPosition): CameraUpdate = CameraUpdate { cameraPosition }
}
