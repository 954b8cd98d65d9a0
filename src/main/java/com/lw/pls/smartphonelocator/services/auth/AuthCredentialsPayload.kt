/*
 * Request body for /auth/token: user name, password and realm.
 */
package com.lw.pls.smartphonelocator.services.auth

data class AuthCredentialsPayload (
        var username: String,
        var password: String,
        var realm: String
)
