package com.lw.pls.smartphonelocator.services.auth

import com.lw.pls.smartphonelocator.core.AppStateManager

import java.io.IOException

import okhttp3.Authenticator
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route

/**
 * Refreshes the access token when a request is rejected, falling back to
 * requesting a new token with the stored credentials.
 */
class TokenAuthenticator: Authenticator
{
    @Throws(IOException::class)
    override fun authenticate(route: Route?, response: Response?): Request? {

        val authService =  AuthServices.create()
        val payload = RefreshTokenPayload(AppStateManager.getToken())

        // Tries refreshing the current token first; only a 401 makes it log in again with the
        // stored credentials.
        var tokenCall = authService.refreshToken(payload)
        var tokenResponse = tokenCall.execute()

        if (tokenResponse.code() == 401) {
            val credentialsPayload = AuthCredentialsPayload(
                    AppStateManager.getApiUserName(),
                    AppStateManager.getApiUserPassword(),
                    AppStateManager.getApiRealm())

            tokenCall = AuthServices.create().requestToken(credentialsPayload)
            tokenResponse = tokenCall.execute()
        }


        // Saved before retrying, so TokenInterceptor sends the new token on later requests. A failed
        // refresh or login gives up, and the caller gets the 401.
        AppStateManager.saveToken(tokenResponse.body()?.accessToken ?: return null)

        // header() replaces the Authorization header TokenInterceptor added, so the retry carries
        // one token.
        return response!!.request().newBuilder()
                .header("Authorization", "bearer " + tokenResponse.body()!!.accessToken!!)
                .build()
    }

}
