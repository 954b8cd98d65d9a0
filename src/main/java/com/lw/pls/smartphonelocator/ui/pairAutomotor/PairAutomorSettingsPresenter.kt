/*
 * Sends the unlink request for the default vehicle through ClientServices and turns the
 * asynchronous result into calls on the view: progress while pending, unLinkedVehicle on status
 * 200, and an error message otherwise. The view is nullable and cleared by destroy, so every
 * callback reaches it through a safe call.
 */
package com.lw.pls.smartphonelocator.ui.pairAutomotor

import com.lw.pls.smartphonelocator.Main
import com.lw.pls.smartphonelocator.R
import com.lw.pls.smartphonelocator.core.NetworkChangeReceiver
import com.lw.pls.smartphonelocator.services.clients.ClientServices
import com.lw.pls.smartphonelocator.services.clients.PairAutomotorByDefaultPayload

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PairAutomorSettingsPresenter(var view: PairAutomorSettingsPresenter.View?) {
    interface View {
        fun showProgress()
        fun hideProgress()
        fun unLinkedVehicle()
        fun showMessage(stringId: Int)
    }

    fun unPairAutomotor(pairAutomotorPayload : PairAutomotorByDefaultPayload){
        view?.showProgress()
        // The device id from AppStateManager is sent along with the payload, which carries the
        // vehicle id.
        val call = ClientServices.create().unPairAutomotor(com.lw.pls.smartphonelocator.core.AppStateManager.getDeviceId(), pairAutomotorPayload)
        call.enqueue(object: Callback<Void>{
            // The failure path does not hide progress itself; showError does that.
            override fun onFailure(call: Call<Void>?, t: Throwable) {
                showError()
            }

            // A null response only hides progress; neither branch below runs.
            override fun onResponse(call: Call<Void>?, response: Response<Void>?) {
                view?.hideProgress()
                // Only 200 counts as unlinked; any other code shows an error.
                if( response != null && response?.code() == 200){
                    view?.unLinkedVehicle()
                }
                if (response != null && response?.code() != 200){
                    showError()
                }
            }
        })
    }

    /**
     * Both transport failures and error statuses end here. The no-internet message replaces the
     * generic unlink failure when the device reports no connection.
     */
    private fun showError(){
        var stringId = R.string.unlink_vehicle_failure_message

        var connected = NetworkChangeReceiver.hasInternetAccess(Main.context)
        if(!connected){
            stringId = R.string.no_internet_access
        }

        view?.hideProgress()
        view?.showMessage(stringId)
    }

    /**
     * Called from the activity's onDestroy; later callbacks then have no view to update.
     */
    fun destroy() {
        view = null
    }
}
