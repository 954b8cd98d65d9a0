/*
 * Holds one location fix as a mutable data class, with position, speed, accuracy figures, bearing,
 * battery level, provider and a detected-activity code, plus a clone method that copies every
 * property into a new instance.
 */
package com.lw.pls.smartphonelocator.services.devices

import com.google.android.gms.location.DetectedActivity

/**
 * Every property has a default, so the no-argument constructor that clone starts from yields a
 * zeroed fix with UNKNOWN activity.
 */
data class GpsDataPayload(
    var generatedTimeAsEpoch: Long = 0L,
    var messageTimeAsEpoch: Long = 0L,

    var lat: Double = 0.0,
    var lng: Double = 0.0,
    var speed: Float = 0.0f,
    var accuracy: Float = 0.0f,
    var accuracyTag: String? = null,
    var altitude: Double = 0.0,
    var batteryPercentage: Float = 0.0f,
    var hasBearing: Boolean = false,
    var bearing: Float = 0.0f,
    var bearingAccuracyDegrees: Float = 0.0f,
    var provider: String? = "",
    var speedAccuracyMetersPerSecond: Float = 0.0f,
    var verticalAccuracyMeters: Float = 0.0f,

    var detectedActivity: Int = DetectedActivity.UNKNOWN,
    var wasCurving: Boolean = false,
) {
    fun clone(): GpsDataPayload {
        // Copies the seventeen properties one by one, matching copy() with no arguments; a new
        // constructor property must be added here too, or clones keep its default.
        return GpsDataPayload().also {
            it.generatedTimeAsEpoch = generatedTimeAsEpoch
            it.messageTimeAsEpoch = messageTimeAsEpoch
            it.lat = lat
            it.lng = lng
            it.speed = speed
            it.accuracy = accuracy
            it.accuracyTag = accuracyTag
            it.altitude = altitude
            it.batteryPercentage = batteryPercentage
            it.hasBearing = hasBearing
            it.bearing = bearing
            it.bearingAccuracyDegrees = bearingAccuracyDegrees
            it.provider = provider
            it.speedAccuracyMetersPerSecond = speedAccuracyMetersPerSecond
            it.verticalAccuracyMeters = verticalAccuracyMeters
            it.detectedActivity = detectedActivity
            it.wasCurving = wasCurving
        }

    }
}
