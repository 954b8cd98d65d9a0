/*
 * Locator record from getSmartphoneLocator; each id is null when the reply omits it.
 */
package com.lw.pls.smartphonelocator.services.devices

data class DeviceResponse(
        val imei: String?,
        val rootUserId: String?,
        val clientId: String?,
        val deviceId: String?,
        val gpsUnitId: String?
)
