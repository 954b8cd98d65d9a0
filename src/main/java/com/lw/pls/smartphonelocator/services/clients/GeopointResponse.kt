package com.lw.pls.smartphonelocator.services.clients

import java.io.Serializable

/**
 * One entry of the proximity-ordered geopoint list; it is Java-serializable, and relativeDistance
 * can still be changed after parsing.
 */
data class GeopointResponse(
    val id: String?,
    val name: String?,
    val centroidLat: Double?,
    val centroidLng: Double?,
    val address: String?,
    var relativeDistance: Double?
): Serializable
