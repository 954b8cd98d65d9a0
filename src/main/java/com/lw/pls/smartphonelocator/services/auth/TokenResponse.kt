/*
 * Token endpoint reply; accessToken is null when the body lacks it.
 */
package com.lw.pls.smartphonelocator.services.auth

data class TokenResponse (
        val accessToken: String?
)
