/*
 * Runs the activation-code request chain for a View, entirely through asynchronous Retrofit and
 * Parse callbacks. A 200 lookup of the phone number stores the returned imei, client id and device
 * id. It then starts two independent follow-ups: a client-subdomain fetch by root user id, and a
 * save of the current ParseInstallation whose object id is then sent with the activation-code
 * request. A 400 or 404 routes to the not-provisioned screen, and other failures funnel through
 * showError, which resets the progress bar and the button. The view is nullable and cleared by
 * destroy, so callbacks that arrive later touch no screen.
 */
package com.lw.pls.smartphonelocator.ui.activation

import android.provider.Settings
import com.google.gson.JsonObject
import com.lw.pls.smartphonelocator.Main
import com.lw.pls.smartphonelocator.R
import com.lw.pls.smartphonelocator.core.AppStateManager
import com.lw.pls.smartphonelocator.core.NetworkChangeReceiver
import com.lw.pls.smartphonelocator.services.clients.ClientServices
import com.lw.pls.smartphonelocator.services.clients.ClientSubdomainResponse
import com.lw.pls.smartphonelocator.services.devices.ActivationServices
import com.lw.pls.smartphonelocator.services.devices.DeviceResponse
import com.parse.ParseException
import com.parse.ParseInstallation
import com.parse.SaveCallback
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * A var so destroy can null it; every use goes through a safe call.
 */
class RequestActivationCodePresenter(var view: View?) {

    fun requestActivationCode(phoneNumber: String) {
        // Disabled before the call so repeated taps cannot start a second chain while one is in
        // flight. Only showError or a successful requestCode re-enables it.
        view?.disableActivationButton()
        view?.showProgress()
        ActivationServices.create().getSmartphoneLocator(phoneNumber)
            .enqueue(object : Callback<DeviceResponse> {
                override fun onResponse(call: Call<DeviceResponse>, response: Response<DeviceResponse>) {
                    // The subdomain fetch and the installation save start side by side. The code
                    // request does not wait for the subdomain, so a subdomain failure shows an
                    // error while the rest of the chain continues.
                    if(response.code() == 200 ) {
                        AppStateManager.saveImei(response.body()?.imei!!)
                        AppStateManager.saveClientId(response.body()?.clientId!!)
                        AppStateManager.saveDeviceId(response.body()?.deviceId!!)
                        requestClientSubdomain(response.body()?.rootUserId!!)
                        setupInstallationObject(phoneNumber)
                    }
                    // Any other status is shown as an error.
                    if(response.code() == 404 || response.code() == 400) {
                        view?.navigateToDeviceNotProvisionedFeedbackActivity()
                    } else if (response.code() != 200) showError()

                }

                // Reached on network or conversion failures, when no HTTP status exists.
                override fun onFailure(call: Call<DeviceResponse>, t: Throwable) {
                    showError()
                }
            })
    }

    private fun setupInstallationObject(number: String) {
        val androidId = Settings.Secure.getString(Main.context.contentResolver, Settings.Secure.ANDROID_ID)
        val installation = ParseInstallation.getCurrentInstallation()
        installation.put("UUID", androidId)
        // Number and code are written blank and active is set to false on every request. The real
        // number reaches the server through requestCode instead.
        installation.put("phoneNumber", "")
        installation.put("activationCode", "")
        installation.put("active", false)
        installation.saveInBackground(object : SaveCallback {
            override fun done(e: ParseException?) {
                // A failed save is shown as an error, and no code is requested.
                if (e != null) showError() else requestCode(number, installation.objectId)
            }
        })
    }

    private fun requestCode(number: String, objectId: String) {
        val params = JsonObject()
        // The objectId is only assigned once the save completes, which is why requestCode is
        // called from the save callback.
        params.addProperty("objectId", objectId)
        ActivationServices.create().requestActivationCode(number, params)
            .enqueue(object : Callback<Void> {
                // Retrofit calls this for any HTTP status, so a non-2xx response is shown as an
                // error instead of navigating.
                override fun onResponse(call: Call<Void>, response: Response<Void>) {
                    if (!response.isSuccessful) return showError()
                    // The progress bar is left as is because the activity finishes on navigation.
                    view?.enableActivationButton()
                    view?.navigateToValidateActivationCodeActivity()
                }

                override fun onFailure(call: Call<Void>, t: Throwable) {
                    showError()
                }
            })
    }

    /**
     * The result is only persisted, and no later step in this chain reads it.
     */
    private fun requestClientSubdomain(rootUserId: String) {
        ClientServices.create().getClientSubdomain(rootUserId)
            .enqueue(object : Callback<ClientSubdomainResponse> {
                override fun onResponse(call: Call<ClientSubdomainResponse>, response: Response<ClientSubdomainResponse>) {
                    // Any HTTP status lands here. An error status has no body and is shown as an error.
                    if (response.isSuccessful) AppStateManager.saveClientSubdomain(response.body()?.name!!) else showError()
                }

                override fun onFailure(call: Call<ClientSubdomainResponse>, t: Throwable) {
                    showError()
                }
            })
    }

    fun destroy() {
        // Afterwards, pending callbacks still write to AppStateManager and continue the chain, but
        // every view call becomes a no-op.
        view = null
    }

    private fun showError() {
        view?.hideProgress()
        view?.enableActivationButton()
        // The message is chosen at error time: generic_error if the receiver reports internet
        // access, otherwise no_internet_access.
        view?.showMessage(if (NetworkChangeReceiver.hasInternetAccess(Main.context)) R.string.generic_error else R.string.no_internet_access)
    }

    interface View {

        fun showProgress()

        fun hideProgress()

        fun enableActivationButton()

        fun disableActivationButton()

        fun navigateToValidateActivationCodeActivity()

        fun showMessage(stringId: Int)

        fun navigateToDeviceNotProvisionedFeedbackActivity()

    }
}
