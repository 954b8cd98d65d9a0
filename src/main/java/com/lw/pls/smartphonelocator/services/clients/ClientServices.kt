/*
 * Declares the Retrofit API for fleet client data (vehicle search, smartphone-locator pairing and
 * unpairing, the linked vehicle, nearby geopoints and a user's subdomain) and builds its
 * implementation. Factory.create sets up an OkHttp client with certificate pinning, the token
 * interceptor and the authenticator. Retrofit then turns each annotated method into a Call that
 * the caller must execute or enqueue.
 */
package com.lw.pls.smartphonelocator.services.clients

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
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Stops Kotlin from emitting wildcard generic types, so Retrofit reflects on the exact parameter
 * types.
 */
@JvmSuppressWildcards
interface ClientServices {
    /**
     * Every method sends the fixed header "domain: fleet". Each path starts with a slash, so it
     * resolves from the host root and any path in the base URL is dropped. A null page or pageSize
     * is left out of the query string.
     */
    @Headers("domain: fleet")
    @POST("/{subdomain}/clients/{id}/automotors/search")
    fun searchAutomotors(
        @Path("id") clientId: String,
        @Path("subdomain") subdomain: String,
        @Body payload: SearchQuery,
        @Query("page") page: Int?,
        @Query("pageSize") pageSize: Int?
    ): Call<CollectionResponse<VehicleResponse>>

    /**
     * A Void call returns no body, so only the HTTP status shows success.
     */
    @Headers("domain: fleet")
    @POST("/smartphone-locators/{id}/pairing")
    fun pairAutomotor(
        @Path("id") id: String,
        @Body payload: PairAutomotorByDefaultPayload
    ):Call<Void>

    @Headers("domain: fleet")
    @POST("/smartphone-locators/{id}/unpairing")
    fun unPairAutomotor(
        @Path("id") id: String,
        @Body payload: PairAutomotorByDefaultPayload
    ):Call<Void>

    @Headers("domain: fleet")
    @POST("/smartphone-locators/{id}/trip-pairing")
    fun pairAutomotorByTrip(
        @Path("id") id: String,
        @Body payload: PairAutomotorByTripPayload
    ):Call<Void>

    @Headers("domain: fleet")
    @GET("/smartphone-locators/{id}/linked-automotor")
    fun getClientLinkedAutomotor(
        @Path("id") id: String
    ): Call<VehicleResponse>

    /**
     * A null latitude, longitude or query is left out of the URL rather than sent empty.
     */
    @Headers("domain: fleet")
    @GET("/clients/{id}/geopoints-ordered-by-proximity")
    fun getClientGeofences(
        @Path("id") id: String,
        @Query("latitude") latitude: Double?,
        @Query("longitude") longitude: Double?,
        @Query("page") page: Int?,
        @Query("pageSize") pageSize: Int?,
        @Query("query") query: String?
    ): Call<CollectionResponse<GeopointResponse>>

    @Headers("domain: fleet")
    @GET("/users/{id}/subdomain")
    fun getClientSubdomain(@Path("id") id: String): Call<ClientSubdomainResponse>

    companion object Factory {
        // Builds a new client and Retrofit instance on each call and reads the API URL at that
        // moment, so later URL changes reach only services created afterwards.
        fun create():ClientServices{
            // Pins the API host to a sha256 pin built from AppStateManager.getApiToken();
            // HttpUrl.get throws on a malformed URL.
            val certPinner = CertificatePinner.Builder()
                .add(HttpUrl.get(AppStateManager.getApiUrl()).host(),"sha256/${AppStateManager.getApiToken()}")
                .build()

            val builder = OkHttpClient.Builder()
            // Only the connect timeout is set, so read and write timeouts keep OkHttp's defaults.
            builder.connectTimeout(Settings.getServiceRequestSecondsTimeout(), TimeUnit.SECONDS)
            builder.certificatePinner(certPinner)
            builder.addInterceptor(TokenInterceptor())
            // The interceptor sees every request, while the authenticator runs only when a
            // response asks for authentication.
            builder.authenticator(TokenAuthenticator())
            val retrofit = Retrofit.Builder()
                .client(builder.build())
                .baseUrl(AppStateManager.getApiUrl())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
            return retrofit.create(ClientServices::class.java)
        }
    }
}
