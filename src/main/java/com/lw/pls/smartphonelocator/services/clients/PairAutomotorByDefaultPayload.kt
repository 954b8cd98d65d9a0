/*
 * Request body naming the vehicle when pairing or unpairing a locator.
 */
package com.lw.pls.smartphonelocator.services.clients

data class PairAutomotorByDefaultPayload(
    var automotorId: String? = null
)
