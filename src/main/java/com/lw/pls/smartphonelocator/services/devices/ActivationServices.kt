/*
 * Declares the Retrofit endpoints a handset uses to activate itself as a smartphone locator, keyed
 * by its mobile phone number. Through them it can request, resend, invalidate or e-mail an
 * activation code, read the locator record and fetch the country list. Each create() call builds a
 * new pinned OkHttp client and Retrofit instance, reading the API URL from AppStateManager at that
 * moment. The proxy it returns turns each method into a Call, which the caller must execute or
 * enqueue.
 */
package com.lw.pls.smartphonelocator.services.devices

import com.google.gson.JsonObject
import com.lw.pls.smartphonelocator.core.AppStateManager
import com.lw.pls.smartphonelocator.core.Settings
import com.lw.pls.smartphonelocator.services.auth.TokenAuthenticator
import com.lw.pls.smartphonelocator.services.auth.TokenInterceptor
import com.lw.pls.smartphonelocator.services.shared.CollectionResponse
import java.util.concurrent.TimeUnit
import okhttp3.CertificatePinner
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Path

interface ActivationServices {

    /**
     * Every endpoint sends the static header domain: fleet. The leading slash makes Retrofit
     * resolve the path from the host root and drop any path in the base URL.
     */
    @GET("/countries")
    @Headers("domain: fleet")
    fun getCountries(): Call<CollectionResponse<CountriesResponse>>

    /**
     * Gson serializes the JsonObject body as it stands. Call<Void> means only the status code is
     * read.
     */
    @POST("/smartphone-locators/{mobilePhoneNumber}/activation-codes")
    @Headers("domain: fleet")
    fun requestActivationCode(
            @Path("mobilePhoneNumber") phoneNumber: String,
            @Body payload: JsonObject
    ): Call<Void>

    @POST("/smartphone-locators/{mobilePhoneNumber}/activation-codes/{objectId}")
    @Headers("domain: fleet")
    fun resendActivationCode(
            @Path("mobilePhoneNumber") phoneNumber: String,
            @Path("objectId") objectId: String
    ): Call<Void>

    /**
     * This is the same URL as resendActivationCode. Only the verb, PATCH with no body, selects
     * invalidation.
     */
    @PATCH("/smartphone-locators/{mobilePhoneNumber}/activation-codes/{objectId}")
    @Headers("domain: fleet")
    fun invalidateActivations(
            @Path("mobilePhoneNumber") phoneNumber: String,
            @Path("objectId") objectId: String
    ): Call<Void>

    /**
     * This is the only call here that adds api-version: 2. The JSON reply maps onto
     * DeviceResponse, and absent fields stay null.
     */
    @GET("/smartphone-locators/{mobilePhoneNumber}")
    @Headers("domain: fleet", "api-version: 2")
    fun getSmartphoneLocator(
            @Path("mobilePhoneNumber") phoneNumber: String
    ): Call<DeviceResponse>

    @POST("/smartphone-locators/{mobilePhoneNumber}/activation-codes/{objectId}/email")
    @Headers("domain: fleet")
    fun requestHelpActivation(
            @Path("mobilePhoneNumber") phoneNumber: String,
            @Path("objectId") objectId: String
    ): Call<Void>

    companion object Factory {
        fun create(): ActivationServices {

            // The pin for the API host is sha256/ followed by AppStateManager.getApiToken().
            // Connections whose certificate chain does not match it fail. HttpUrl.get throws
            // IllegalArgumentException on a malformed URL.
            val certificatePinner = CertificatePinner.Builder()
                    .add(HttpUrl.get(AppStateManager.getApiUrl()).host(), "sha256/${AppStateManager.getApiToken()}")
                    .build()

            val httpClient = OkHttpClient.Builder().apply {
                certificatePinner(certificatePinner)
                // This bounds only connection setup; reads and writes keep OkHttp's defaults.
                // TokenInterceptor sees every request, while OkHttp consults TokenAuthenticator on
                // 401 replies.
                connectTimeout(Settings.getServiceRequestSecondsTimeout(), TimeUnit.SECONDS)
                addInterceptor(TokenInterceptor())
                authenticator(TokenAuthenticator())
            }

            // Retrofit rejects a base URL whose path does not end in a slash.
            val retrofit = Retrofit.Builder()
                    .client(httpClient.build())
                    .baseUrl(AppStateManager.getApiUrl())
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()

            return retrofit.create(ActivationServices::class.java)
        }
    }
}
