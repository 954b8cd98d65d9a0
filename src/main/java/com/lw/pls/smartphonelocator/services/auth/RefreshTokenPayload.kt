/*
 * Request body for /auth/refreshtoken, carrying the expired access token.
 */
package com.lw.pls.smartphonelocator.services.auth

data class RefreshTokenPayload (
        var expiredAccessToken: String
)
