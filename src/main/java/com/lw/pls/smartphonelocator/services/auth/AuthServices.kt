/*
 * Declares two token endpoints, one posting credentials and one posting an expired token, both
 * answering with a TokenResponse, and builds a Retrofit client for them. The client pins the API
 * host's certificate and maps JSON bodies with Gson.
 */
package com.lw.pls.smartphonelocator.services.auth

import com.lw.pls.smartphonelocator.core.AppStateManager
import com.lw.pls.smartphonelocator.core.Settings

import java.util.concurrent.TimeUnit

import okhttp3.CertificatePinner
import okhttp3.HttpUrl
import okhttp3.OkHttpClient

import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.POST

interface AuthServices
{
    @POST("/auth/token")
    fun requestToken(@Body payload: AuthCredentialsPayload): Call<TokenResponse>

    @POST("/auth/refreshtoken")
    fun refreshToken(@Body payload: RefreshTokenPayload): Call<TokenResponse>

    companion object Factory {
        fun create(): AuthServices {

            // The stored value serves as a SHA-256 public key hash, so connections whose
            // certificate chain lacks that key fail.
            val pin = "sha256/" + AppStateManager.getApiToken()
            val certificatePinner = CertificatePinner.Builder()
                    .add(HttpUrl.get(AppStateManager.getApiUrl()).host(), pin)
                    .build()

            val httpClient = OkHttpClient.Builder()
            httpClient.certificatePinner(certificatePinner)
            // Only the connect timeout comes from settings; read and write timeouts keep OkHttp
            // defaults.
            httpClient.connectTimeout(
                    Settings.getServiceRequestSecondsTimeout(), TimeUnit.SECONDS)

            val retrofit = Retrofit.Builder()
                    .client(httpClient.build())
                    .baseUrl(AppStateManager.getApiUrl())
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()

            return retrofit.create(AuthServices::class.java)
        }
    }
}
