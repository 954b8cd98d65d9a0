/*
 * Owner record from getOwner; fields missing from the JSON stay null.
 */
package com.lw.pls.smartphonelocator.services.devices

data class ClientResponse(
        val id: String?,
        val firstName: String?,
        val lastName: String?
)
