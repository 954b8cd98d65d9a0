package com.lw.pls.smartphonelocator.services.devices

/**
 * One country of the fleet API's list; the wheel picker shows it by its name.
 */
class CountriesResponse {
    var code: String? = null
    var name: String? = null

    override fun toString(): String {
        return name ?: ""
    }
}
