/*
 * Declares the Retrofit endpoints through which the device reports events for a locator identified
 * by its IMEI. These cover location fixes, geofence check-ins, ignition on and off, harsh
 * acceleration, harsh braking, SOS and requests to create a geopoint. All but the last post a
 * GpsDataPayload, and every reply is read only for its status. Each create() call wires a new
 * OkHttp client with certificate pinning, a connect timeout, and the token interceptor and
 * authenticator. It then binds this interface to AppStateManager's current API URL.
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
import retrofit2.http.Body
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Path

interface BroadcastServices {

    /**
     * Retrofit URL-encodes the imei into the path, so a character such as / becomes %2F rather
     * than a new segment.
     */
    @POST("/smartphone-locators/{imei}/location")
    @Headers("domain: fleet")
    fun sendGpsMessage(
            @Path("imei") imei: String,
            @Body payload: GpsDataPayload
    ): Call<Void>

    /**
     * Unlike the other GPS messages, the geofence id travels in the path while the fix travels in
     * the body.
     */
    @POST("/smartphone-locators/{imei}/checkin/{geofenceId}")
    @Headers("domain: fleet")
    fun sendCheckInMessage(
            @Path("imei") imei: String,
            @Path("geofenceId") geofenceId: String,
            @Body payload: GpsDataPayload
    ): Call<Void>

    @POST("/smartphone-locators/{imei}/ignition-on")
    @Headers("domain: fleet")
    fun sendIgnitionOnMessage(
            @Path("imei") imei: String,
            @Body payload: GpsDataPayload
    ): Call<Void>

    @POST("/smartphone-locators/{imei}/ignition-off")
    @Headers("domain: fleet")
    fun sendIgnitionOffMessage(
            @Path("imei") imei: String,
            @Body payload: GpsDataPayload
    ): Call<Void>

    @POST("/smartphone-locators/{imei}/harsh-acceleration")
    @Headers("domain: fleet")
    fun sendHarshAccelerationMessage(
            @Path("imei") imei: String,
            @Body payload: GpsDataPayload
    ): Call<Void>

    @POST("/smartphone-locators/{imei}/harsh-braking")
    @Headers("domain: fleet")
    fun sendHarshBrakingMessage(
            @Path("imei") imei: String,
            @Body payload: GpsDataPayload
    ): Call<Void>

    @POST("/smartphone-locators/{imei}/sos")
    @Headers("domain: fleet")
    fun sendSosMessage(
            @Path("imei") imei: String,
            @Body payload: GpsDataPayload
    ): Call<Void>

    /**
     * Gson's default settings drop null fields, so optional values left unset are omitted from
     * this JSON body.
     */
    @POST("/smartphone-locators/{imei}/geopoint-creation-request")
    @Headers("domain: fleet")
    fun sendRequestCreateGeopoint(
            @Path("imei") imei: String,
            @Body payload: GeopointCreationRequestMessagePayload
    ): Call<Void>

    companion object Factory {
        fun create(): BroadcastServices {

            // This uses the same pin as the other factories: sha256/ plus the value of
            // AppStateManager.getApiToken() for the API host.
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

            return retrofit.create(BroadcastServices::class.java)
        }
    }
}
