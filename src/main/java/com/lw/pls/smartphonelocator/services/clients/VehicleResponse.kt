/*
 * A vehicle returned by the search or linked-automotor calls; Java-serializable.
 */
package com.lw.pls.smartphonelocator.services.clients

import java.io.Serializable

data class VehicleResponse(
    val id: String?,
    val plate: String?,
    val model: String?,
    val color1: String?
): Serializable
