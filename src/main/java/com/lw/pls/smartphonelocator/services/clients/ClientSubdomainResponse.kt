/*
 * Holds a user's subdomain details parsed from the getClientSubdomain JSON response.
 */
package com.lw.pls.smartphonelocator.services.clients

data class ClientSubdomainResponse(
    val id: String?,
    val name: String?,
    val description: String?,
    val commandsWebsocketServerUrl: String?
)
