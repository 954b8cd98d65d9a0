/*
 * Runs device activation for the current Parse installation. It fetches the installation, compares
 * its "activationCode" field with the typed code, sets "active" and saves, then asks
 * ActivationServices to invalidate activations for the phone number and installation objectId.
 * Each step is asynchronous and starts the next from its callback, and any failure ends in
 * showError. The view is nullable and destroy clears it, so late callbacks skip their view updates
 * but still run their other effects. Resend and help requests send the same phone number and
 * objectId pair.
 */
package com.lw.pls.smartphonelocator.ui.activation

import com.lw.pls.smartphonelocator.Main
import com.lw.pls.smartphonelocator.R
import com.lw.pls.smartphonelocator.core.AppStateManager
import com.lw.pls.smartphonelocator.core.NetworkChangeReceiver
import com.lw.pls.smartphonelocator.services.devices.ActivationServices
import com.parse.GetCallback
import com.parse.ParseException
import com.parse.ParseInstallation
import com.parse.SaveCallback
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ValidateActivationCodePresenter {

  /**
   * Implemented by the screen. Message values are string resource ids.
   */
  interface View {
    fun showMessage(message: Int)
    fun disableActivationButton()
    fun enableActivationButton()
    fun enableResendCodeButton()
    fun disableResendCodeButton()
    fun navigateToTermsOfUseActivity()
    fun showProgress()
    fun hideProgress()
    fun showRequestHelpActivationCodeProgressBar()
    fun hideRequestHelpActivationCodeProgressBar()
    fun showHelpRequestCodeActivationMessage()
  }

  /**
   * Nullable so destroy can detach the screen. Every use goes through ?. for that reason.
   */
  var view: View? = null

  constructor(view: View?) {
    this.view = view
  }

  /**
   * The button is disabled and progress shown before any work. Every failure path restores them,
   * but success does not, because the screen navigates away instead.
   */
  fun validateActivationCode(code: String, phoneNumber: String) {
    var message: Int

    this.view?.disableActivationButton()
    this.view?.showProgress()

    // Checks connectivity before Parse is contacted, so no request starts offline.
    if (!NetworkChangeReceiver.hasInternetAccess(Main.context)) {
      this.view?.enableActivationButton()
      this.view?.hideProgress()
      message = R.string.no_internet_access
      this.view?.showMessage(message)
    } else {
      val currentInstallation = ParseInstallation.getCurrentInstallation()
      currentInstallation.fetchInBackground(object : GetCallback<ParseInstallation> {
        override fun done(
            parseInstallation: ParseInstallation?,
            parseException: ParseException?
        ) {
          if (parseException != null) return showError()
          // A null installation or a missing field gives null, which never equals the non-null
          // code and so is reported as invalid.
          val activationCode = parseInstallation?.getString("activationCode")

          // Exact, case-sensitive match: "1234 " with a trailing space fails against "1234".
          if (activationCode == code) {
            activateDevice(phoneNumber)
          } else {
            message = R.string.invalid_code
            view?.showMessage(message)
            view?.enableActivationButton()
            view?.hideProgress()
          }
        }
      })
    }
  }

  /**
   * Second step. objectId is read inside the save callback, after the save has completed.
   */
  private fun activateDevice(phoneNumber: String) {
    val currentInstallation = ParseInstallation.getCurrentInstallation();
    currentInstallation.put("active", true)
    currentInstallation.saveInBackground(object : SaveCallback {

      override fun done(e: ParseException?) {
        if (e != null) return showError()
        val objectId = currentInstallation.objectId
        invalidateActivations(phoneNumber, objectId)
      }
    })
  }

  /**
   * Third step. A non-successful response and a transport failure both go to showError.
   */
  private fun invalidateActivations(phoneNumber: String, objectId: String) {
    val activationServices = ActivationServices.Factory.create()
    val call = activationServices.invalidateActivations(phoneNumber, objectId)

    call.enqueue(object : Callback<Void> {

      override fun onResponse(
          call: Call<Void>,
          response: Response<Void>
      ) {
        if (!response.isSuccessful) return this@ValidateActivationCodePresenter.showError()
        this@ValidateActivationCodePresenter.view?.navigateToTermsOfUseActivity()
        // Clears the flag that requestHelpActivation sets to true.
        AppStateManager.saveRequestedHelpActivationCode(false)
      }

      override fun onFailure(
          call: Call<Void>,
          t: Throwable
      ) {
        this@ValidateActivationCodePresenter.showError()
      }
    })
  }

  /**
   * Starts the request without touching buttons or progress. Only errors reach the view.
   */
  fun resendActivationCode(phoneNumber: String) {
    val parseInstallation = ParseInstallation.getCurrentInstallation()
    val objectId = parseInstallation.objectId;
    val activationServices = ActivationServices.Factory.create()
    val call = activationServices.resendActivationCode(phoneNumber, objectId)

    call.enqueue(object : Callback<Void> {

      override fun onResponse(
          call: Call<Void>,
          response: Response<Void>
      ) {
        if (!response.isSuccessful) showError()
      }

      override fun onFailure(
          call: Call<Void>,
          t: Throwable
      ) {
        showError();
      }
    })
  }

  /**
   * Disables resend and shows the help spinner while the request runs. Only HTTP 200 counts as
   * success, so a 204 takes the error branch. On success the resend button stays disabled.
   */
  fun requestHelpActivation(phoneNumber: String) {
    val parseInstallation = ParseInstallation.getCurrentInstallation()
    val objectId = parseInstallation.objectId
    val activationServices = ActivationServices.Factory.create()

    this.view?.disableResendCodeButton()
    this.view?.showRequestHelpActivationCodeProgressBar()

    val call = activationServices.requestHelpActivation(phoneNumber, objectId)

    call.enqueue(object : Callback<Void> {

      override fun onResponse(
          call: Call<Void>?,
          response: Response<Void>?
      ) {
        if (null != response && response.code() == 200) {
          view?.hideRequestHelpActivationCodeProgressBar()
          view?.showHelpRequestCodeActivationMessage()

          AppStateManager.saveRequestedHelpActivationCode(true)
        }

        // Routes a null response or any non-200 code to the branch that restores the resend
        // button.
        if (null != response && response.code() == 200) {

        } else {
          view?.hideRequestHelpActivationCodeProgressBar()
          view?.enableResendCodeButton()
          showError()
        }
      }

      override fun onFailure(
          call: Call<Void>,
          t: Throwable
      ) {
        view?.hideRequestHelpActivationCodeProgressBar()
        view?.enableResendCodeButton()
        showError()
      }
    })
  }

  /**
   * Call on screen teardown. Pending callbacks still run, but their view calls become no-ops.
   */
  fun destroy() {
    this.view = null
  }

  /**
   * Shared failure handler. It resets the activation button and main progress even for the resend
   * and help flows, then rechecks connectivity so offline failures show no_internet_access rather
   * than generic_error.
   */
  private fun showError() {
    this.view?.enableActivationButton()
    this.view?.hideProgress()

    var errorMessageId = R.string.generic_error

    if (!NetworkChangeReceiver.hasInternetAccess(Main.context)) {
      errorMessageId = R.string.no_internet_access
    }

    this.view?.showMessage(errorMessageId)
  }
}
