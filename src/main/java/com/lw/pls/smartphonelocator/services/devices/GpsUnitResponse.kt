/*
 * Holds a single nullable IMEI string, the response's only field.
 */
package com.lw.pls.smartphonelocator.services.devices

data class GpsUnitResponse(
    val imei: String?
)
