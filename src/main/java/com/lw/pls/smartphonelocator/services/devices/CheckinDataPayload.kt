/*
 * Pairs a geofence id with the GPS fix reported at check-in.
 */
package com.lw.pls.smartphonelocator.services.devices

data class CheckinDataPayload(
        var geofenceId: String,
        var gpsDataPayload: GpsDataPayload
)
