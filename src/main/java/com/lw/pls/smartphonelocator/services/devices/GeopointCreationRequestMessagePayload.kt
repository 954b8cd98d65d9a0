/*
 * Body for sendRequestCreateGeopoint. Gson drops null fields, but lat and lng default to 0.0, so
 * they are sent unless set to null.
 */
package com.lw.pls.smartphonelocator.services.devices

data class GeopointCreationRequestMessagePayload(
        var clientId: String? = null,
        var name: String? = null,
        var category: String? = null,
        var subcategory: String? = null,
        var notes: String? = null,
        var address: String? = null,
        var lat: Double? = 0.0,
        var lng: Double? = 0.0
)
