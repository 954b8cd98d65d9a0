/*
 * Exposes one lookup, the client that owns the GPS unit with a given IMEI. A factory builds the
 * pinned, token-authenticated Retrofit proxy for it.
 */
package com.lw.pls.smartphonelocator.services.devices

import com.lw.pls.smartphonelocator.core.AppStateManager
import com.lw.pls.smartphonelocator.core.Settings
import com.lw.pls.smartphonelocator.services.auth.TokenAuthenticator
import com.lw.pls.smartphonelocator.services.auth.TokenInterceptor
import java.util.concurrent.TimeUnit
import okhttp3.CertificatePinner
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.Path

interface DeviceServices {

    /**
     * This path sits under gps-units rather than smartphone-locators. The owner JSON fills
     * ClientResponse, whose fields stay null when absent.
     */
    @GET("/gps-units/{imei}/owner")
    @Headers("domain: fleet")
    fun getOwner(
            @Path("imei") imei: String
    ): Call<ClientResponse>

    companion object Factory {
        // A new client is built on every call, so its connection pool is not shared with the other
        // factories. A changed API URL takes effect only for proxies made afterwards.
        fun create(): DeviceServices {

            val certificatePinner = CertificatePinner.Builder()
                    .add(HttpUrl.get(AppStateManager.getApiUrl()).host(), "sha256/${AppStateManager.getApiToken()}")
                    .build()

            val httpClient = OkHttpClient.Builder().apply {
                certificatePinner(certificatePinner)
                connectTimeout(Settings.getServiceRequestSecondsTimeout(), TimeUnit.SECONDS)
                addInterceptor(TokenInterceptor())
                authenticator(TokenAuthenticator())
            }

            val retrofit = Retrofit.Builder()
                    .client(httpClient.build())
                    .baseUrl(AppStateManager.getApiUrl())
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()

            return retrofit.create(DeviceServices::class.java)
        }
    }
}
