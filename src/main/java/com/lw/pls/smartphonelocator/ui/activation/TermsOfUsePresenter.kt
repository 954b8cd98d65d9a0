/*
 * Runs the terms-of-use step. Accepting the terms starts an asynchronous lookup of the vehicle
 * linked to this device ID. On a 200 reply it stores the vehicle's plate, model, color and ID in
 * AppStateManager, then chooses the next screen by Android version. A failed call shows an error
 * picked according to connectivity. The View is nullable so destroy() can detach it, after which
 * late callbacks do nothing through the safe calls.
 */
package com.lw.pls.smartphonelocator.ui.activation

import android.os.Build
import com.lw.pls.smartphonelocator.Main
import com.lw.pls.smartphonelocator.R
import com.lw.pls.smartphonelocator.core.AppStateManager
import com.lw.pls.smartphonelocator.core.NetworkChangeReceiver
import com.lw.pls.smartphonelocator.services.clients.ClientServices
import com.lw.pls.smartphonelocator.services.clients.VehicleResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class TermsOfUsePresenter(var view: View?) {

    interface View {
        fun navigateToNextActivity()
        fun showProgress()
        fun hideProgress()
        fun showMessageError(message: Int)
        fun navigateToGPSPermissionRequestFeedbackActivity()
    }

    /**
     * The request is asynchronous, so the acceptance flag is saved without waiting for the reply;
     * a refusal only stores false.
     */
    fun acceptTermsOfUse(isAccepted: Boolean) {
        if (isAccepted) {
            validateLinkStatusAutomotor()
        }

        AppStateManager.saveAcceptedTermsOfUse(isAccepted)
    }

    fun validateLinkStatusAutomotor() {
        view?.showProgress()
        val call = ClientServices.create()
            .getClientLinkedAutomotor(AppStateManager.getDeviceId())

        call.enqueue(object : Callback<VehicleResponse> {

            override fun onResponse(call: Call<VehicleResponse>, response: Response<VehicleResponse>?) {
                view?.hideProgress()
                response?.let {
                    if (it.code() == 200) {
                        val plate = it.body()?.plate
                        AppStateManager.saveLinkedVehiclePlate(plate!!)
                        val model = it.body()?.model
                        AppStateManager.saveLinkedVehicleModel(model!!)
                        val color1 = it.body()?.color1
                        AppStateManager.saveLinkedVehicleColor1(color1!!)
                        val id = it.body()?.id
                        AppStateManager.saveLinkedVehicleId(id!!)
                    }
                }
                // Any response leads to navigation, including non-200 codes that store nothing.
                // Devices up to API 28 go straight on, and newer ones go to the GPS permission
                // feedback screen.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                    view?.navigateToNextActivity()
                } else {
                    view?.navigateToGPSPermissionRequestFeedbackActivity()
                }
            }

            override fun onFailure(call: Call<VehicleResponse>?, t: Throwable?) {
                showError()
            }
        })
    }

    fun destroy() {
        view = null
    }

    private fun showError() {
        view?.hideProgress()

        // Uses the generic error unless the connectivity check reports no internet access.
        var errorMessage = R.string.generic_error
        if (!NetworkChangeReceiver.hasInternetAccess(Main.context)) {
            errorMessage = R.string.no_internet_access
        }

        view?.showMessageError(errorMessage)
    }
}
