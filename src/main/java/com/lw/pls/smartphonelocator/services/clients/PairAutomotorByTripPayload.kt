/*
 * Request body for trip pairing, which identifies the vehicle by client and plate.
 */
package com.lw.pls.smartphonelocator.services.clients

data class PairAutomotorByTripPayload (
    var clientId: String? = null,
    var plate: String? = null
)
