// Stand-in for the Google Maps SDK's model classes (com.google.android.gms.maps.model: LatLng,
// CameraPosition, MarkerOptions, Marker, BitmapDescriptor, BitmapDescriptorFactory), not the Maps
// SDK: plain values, nothing is drawn.
package com.google.android.gms.maps.model

import java.util.Objects

/** Latitude is clamped to [-90, 90]; longitude is wrapped into [-180, 180). */
class LatLng(latitude: Double, longitude: Double) {
    @JvmField
    val latitude: Double = latitude.coerceIn(-90.0, 90.0)

    @JvmField
    val longitude: Double =
            if (longitude >= -180.0 && longitude < 180.0) longitude
            else ((longitude - 180.0) % 360.0 + 360.0) % 360.0 - 180.0

    override fun equals(other: Any?) = other is LatLng && other.latitude == latitude && other.longitude == longitude

    override fun hashCode() = Objects.hash(latitude, longitude)

    override fun toString() = "lat/lng: ($latitude,$longitude)"
}

class CameraPosition(@JvmField val target: LatLng, @JvmField val zoom: Float) {
    override fun equals(other: Any?) = other is CameraPosition && other.target == target && other.zoom == zoom

    override fun hashCode() = Objects.hash(target, zoom)

    override fun toString() = "CameraPosition{target=$target, zoom=$zoom}"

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

class Marker internal constructor(var position: LatLng, val icon: BitmapDescriptor?)

/** An image by its resource id; never decoded since nothing is drawn. */
class BitmapDescriptor internal constructor(val resourceId: Int)

object BitmapDescriptorFactory {
    @JvmStatic
    fun fromResource(resourceId: Int): BitmapDescriptor = BitmapDescriptor(resourceId)
}
