/*
 * Sends a plate-based pairing request for the current client and device, maps the HTTP status to a
 * message for the view, and lets destroy detach the view so late callbacks do nothing.
 */
package com.lw.pls.smartphonelocator.ui.pairAutomotor

import com.lw.pls.smartphonelocator.Main
import com.lw.pls.smartphonelocator.R
import com.lw.pls.smartphonelocator.core.AppStateManager
import com.lw.pls.smartphonelocator.core.NetworkChangeReceiver
import com.lw.pls.smartphonelocator.services.clients.ClientServices
import com.lw.pls.smartphonelocator.services.clients.PairAutomotorByTripPayload

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PairAutomotorByTripPresenter(var view: View?) {
    /**
     * Maps status 200 to success, 400 to showError, 404 to not-available with the plate, and 500
     * to failure. Any other status only hides progress.
     */
    fun pairAutomotorByPlate(plate: String) {
        view?.showProgress()
        var pairAutomotor = PairAutomotorByTripPayload()
        pairAutomotor.clientId = AppStateManager.getClientId()
        pairAutomotor.plate = plate

        ClientServices.create()
                .pairAutomotorByTrip(AppStateManager.getDeviceId(), pairAutomotor).enqueue(object : Callback<Void> {
                    override fun onResponse(call: Call<Void>?, response: Response<Void>?) {
                        view?.hideProgress()
                        if (response != null && response.code() == 200)
                            view?.showMessage(R.string.link_vehicle_by_trip_succes_message, null)
                        if (response != null && response.code() == 400)
                            // A 400 shares the transport-failure path, so it can show no-internet
                            // instead of the link failure message.
                            showError()
                        if (response != null && response.code() == 404)
                            view?.showMessage(R.string.vehicle_not_available_to_client, pairAutomotor.plate)
                        if (response != null && response.code() == 500)
                            view?.showMessage(R.string.link_vehicle_by_trip_failed_message, null)
                    }

                    override fun onFailure(call: Call<Void>, t: Throwable?) {
                        showError()
                    }

                })
    }

    /**
     * Defaults to the link failure message and switches to no-internet when the check fails. The
     * null extra makes the activity show a dialog that navigates away on OK.
     */
    private fun showError() {
        view?.hideProgress()

        var errorMessage = R.string.link_vehicle_failure_message

        if (!NetworkChangeReceiver.hasInternetAccess(Main.context))
            errorMessage = R.string.no_internet_access

        view?.showMessage(errorMessage, null)
    }

    /**
     * Called from the activity's onDestroy; callbacks still pending afterwards skip the view.
     */
    fun destroy() {
        view = null
    }

    interface View {
        fun hideProgress()
        fun showMessage(stringId: Int, extraMessage: String?)
        fun showProgress()
    }
}
