// Stand-in for the Google Maps SDK's model classes (com.google.android.gms.maps.model: LatLng,
// CameraPosition, MarkerOptions, Marker, BitmapDescriptor, BitmapDescriptorFactory), not the Maps
// SDK: plain values, nothing is drawn.
package com.google.android.gms.maps.model

import java.util.Objects

class LatLng(@JvmField val latitude: Double, @JvmField val longitude: Double) {
    override fun equals(other: Any?) = other is LatLng && other.latitude == latitude && other.longitude == longitude

    override fun hashCode() = Objects.hash(latitude, longitude)
}

class CameraPosition(@JvmField val target: LatLng, @JvmField val zoom: Float) {
    class Builder {
        private var target: LatLng? = null
        private var zoom = 0f

        fun target(location: LatLng): Builder = apply { target = location }

        fun zoom(zoom: Float): Builder = apply { this.zoom = zoom }

        fun build(): CameraPosition = CameraPosition(target ?: throw NullPointerException("target"), zoom)
    }
}

class MarkerOptions {
    var position: LatLng? = null
        private set
    var icon: BitmapDescriptor? = null
        private set

    fun position(latLng: LatLng): MarkerOptions = apply { position = latLng }

    fun icon(iconDescriptor: BitmapDescriptor?): MarkerOptions = apply { icon = iconDescriptor }
}

class Marker internal constructor(var position: LatLng?, val icon: BitmapDescriptor?)

/** An image by its resource id; never decoded since nothing is drawn. */
class BitmapDescriptor internal constructor(val resourceId: Int)

object BitmapDescriptorFactory {
    @JvmStatic
    fun fromResource(resourceId: Int): BitmapDescriptor = BitmapDescriptor(resourceId)
}
