/*
 * Presenter for the geofence list. It requests one page of the client's geofences near the last
 * known location and hands the results to the view. If the server reports a bad client id, it
 * looks the owner up by IMEI, saves the new id and reloads page 0. It also serializes SOS and
 * check-in messages into the queue repository. All view calls are null-safe, and destroy()
 * detaches the view so later callbacks do nothing.
 */
package com.lw.pls.smartphonelocator.ui.geopoints

import com.google.gson.Gson
import com.lw.pls.smartphonelocator.Main
import com.lw.pls.smartphonelocator.R
import com.lw.pls.smartphonelocator.core.AppStateManager
import com.lw.pls.smartphonelocator.core.MessageTypeEnum
import com.lw.pls.smartphonelocator.core.NetworkChangeReceiver
import com.lw.pls.smartphonelocator.core.Settings
import com.lw.pls.smartphonelocator.persistence.queue.QueueMessage
import com.lw.pls.smartphonelocator.persistence.queue.QueuingSystemRepository
import com.lw.pls.smartphonelocator.services.clients.ClientServices
import com.lw.pls.smartphonelocator.services.clients.GeopointResponse
import com.lw.pls.smartphonelocator.services.devices.CheckinDataPayload
import com.lw.pls.smartphonelocator.services.devices.ClientResponse
import com.lw.pls.smartphonelocator.services.devices.DeviceServices
import com.lw.pls.smartphonelocator.services.devices.GpsDataPayload
import com.lw.pls.smartphonelocator.services.shared.CollectionResponse

import java.util.ArrayList

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class GeofencesPresenter(view: GeofencesPresenter.View?) {

    /**
     * Nullable so that destroy() can clear it; every use goes through ?. and is skipped once it is
     * null.
     */
    var view: GeofencesPresenter.View? = view

    interface View {
        fun receiveGeopoints(geopoints: Iterable<GeopointResponse>, totalGeopoints: Long)
        fun showProgress()
        fun hideProgress()
        fun showMessage(stringId: Int)
        fun stopSwipeRefresh()
        fun navigateToGPSOffFeedbackActivity()
        fun navigateToNoGPSFixFeedbackActivity()
        fun navigateToNoGPSPermissionFeedbackActivity()
        fun setUpAdapter(body: ArrayList<GeopointResponse>)
        fun isGPSProviderActive(): Boolean
    }

    /**
     * The page size is fixed at 10; when the caller gives no query, "*" is sent.
     */
    fun getGeofences(page: Int, query: String = "*") {
        view?.showProgress()
        val lastKnownLocation: GpsDataPayload = AppStateManager.getLastKnownLocation()
        val call = ClientServices.Factory.create().getClientGeofences(id = AppStateManager.getClientId(), latitude = lastKnownLocation.lat, longitude = lastKnownLocation.lng, page = page, pageSize = 10, query = query)

        call.enqueue(object : Callback<CollectionResponse<GeopointResponse>> {
            override fun onResponse(call: Call<CollectionResponse<GeopointResponse>>?, response: Response<CollectionResponse<GeopointResponse>>?) {
                if (response?.code() == 200) {
                    // On 200 the body is expected to be present, and its items and total go to the
                    // view.
                    view?.receiveGeopoints(response.body()!!.items, response.body()!!.total)
                }
                if (response?.code() == 404) {
                    showError()
                }
                // The stored client id is no longer valid; fetch it again for this device
                if (response?.code() == Settings.getClientIdErrorCode()) {
                    // If the lookup succeeds, updateOwnerId reloads page 0 with the default query,
                    // not the page asked for here.
                    updateOwnerId(AppStateManager.getImei())
                }

                // These run for every response code. A network failure stops the spinner in
                // onFailure.
                view?.hideProgress()
                view?.stopSwipeRefresh()
            }

            override fun onFailure(call: Call<CollectionResponse<GeopointResponse>>?, t: Throwable?) {
                showError()
                view?.stopSwipeRefresh()
            }
        })
    }

    fun buildSOSMessage() {
        var currentLocation = AppStateManager.getLastKnownLocation()
        // The epoch time is in whole seconds, using integer division: 5999 ms gives 5.
        currentLocation.generatedTimeAsEpoch = System.currentTimeMillis() / 1000
        var queueMessage = QueueMessage()
        val gson = Gson()
        queueMessage.jsonString = gson.toJson(currentLocation)
        queueMessage.messageType = MessageTypeEnum.Sos.value
        // The message is only enqueued here, with its type set so that it can be told apart from a
        // check-in.
        QueuingSystemRepository.enqueue(queueMessage)
    }

    fun buildCheckinMessage(idGeofence: String?) {
        var currentLocation = AppStateManager.getLastKnownLocation()
        currentLocation.generatedTimeAsEpoch = System.currentTimeMillis() / 1000
        val queueMessage = QueueMessage()
        val gson = Gson()
        // idGeofence must not be null; the !! throws a NullPointerException before anything is
        // queued.
        queueMessage.jsonString = gson.toJson(CheckinDataPayload(idGeofence!!, currentLocation))
        queueMessage.messageType = MessageTypeEnum.Checkin.value
        QueuingSystemRepository.enqueue(queueMessage)
    }

    private fun updateOwnerId(imei: String) {
        val call = DeviceServices.Factory.create().getOwner(imei)

        call.enqueue(object : Callback<ClientResponse> {
            override fun onResponse(call: Call<ClientResponse>?, response: Response<ClientResponse>?) {
                if (response?.code() == 200) {
                    val newClientId: String = response.body()!!.id!!
                    AppStateManager.saveClientId(newClientId)
                    // Starts the geofence request again with the new id; the progress spinner is
                    // shown again.
                    getGeofences(0)
                }
                if (response?.code() == 404) {
                    // A failed lookup on 404 or on network error shows an error, and the geofence
                    // request is not retried.
                    showError()
                }
            }

            override fun onFailure(call: Call<ClientResponse>?, t: Throwable?) {
                showError()
            }
        })
    }

    /**
     * Hides the progress spinner and picks the message: no internet access when there is no
     * connection, otherwise the generic error.
     */
    private fun showError() {
        view?.hideProgress()
        var errorMessage = R.string.generic_error

        if (!NetworkChangeReceiver.hasInternetAccess(Main.context)) {
            errorMessage = R.string.no_internet_access
        }

        view?.showMessage(errorMessage)
    }

    fun destroy() {
        // Leaves requests in flight running; their callbacks simply find no view.
        view = null
    }
}
