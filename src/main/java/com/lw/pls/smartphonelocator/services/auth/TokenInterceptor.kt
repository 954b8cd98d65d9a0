/*
 * Adds a bearer Authorization header with the saved token to each request it sees, then passes the
 * request down the OkHttp chain.
 */
package com.lw.pls.smartphonelocator.services.auth

import com.lw.pls.smartphonelocator.core.AppStateManager

import okhttp3.Interceptor
import okhttp3.Response

class TokenInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain?): Response {
        val authRequest = chain!!.request().newBuilder()
            .addHeader("Authorization", "bearer " +AppStateManager.getToken())
            .build()

        return chain.proceed(authRequest)
    }
}
