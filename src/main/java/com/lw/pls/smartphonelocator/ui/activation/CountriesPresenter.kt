/*
 * Loads the country list through ActivationServices and hands the outcome to an optional View. A
 * successful reply sends its items to setUpPicker, while a network failure or a non-successful
 * status goes to showError instead. Every call reaches the view through a null check, so clearing
 * view makes late replies do nothing.
 */
package com.lw.pls.smartphonelocator.ui.activation

import com.lw.pls.smartphonelocator.Main
import com.lw.pls.smartphonelocator.R
import com.lw.pls.smartphonelocator.core.NetworkChangeReceiver
import com.lw.pls.smartphonelocator.services.devices.ActivationServices
import com.lw.pls.smartphonelocator.services.devices.CountriesResponse
import com.lw.pls.smartphonelocator.services.shared.CollectionResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class CountriesPresenter(var view: View?) {
    fun getCountries() {
        val service: ActivationServices = ActivationServices.Factory.create()
        val request = service.getCountries()

        request.enqueue(object : Callback<CollectionResponse<CountriesResponse>> {
            override fun onFailure(call: Call<CollectionResponse<CountriesResponse>>, t: Throwable) {
                showError()
            }

            override fun onResponse(
                call: Call<CollectionResponse<CountriesResponse>>,
                response: Response<CollectionResponse<CountriesResponse>>
            ) {
                // A successful status with an empty body throws at the !! here.
                if (response.isSuccessful) view?.setUpPicker(response.body()!!.items) else showError()
            }
        })
    }

    private fun showError() {
        // The connectivity check picks between an offline message and a generic one.
        val message: Int =
            if (NetworkChangeReceiver.hasInternetAccess(Main.context)) R.string.generic_error
            else R.string.no_internet_access
        view?.showMessage(message)
    }

    interface View {
        fun setUpPicker(body: ArrayList<CountriesResponse>?)
        fun showMessage(stringId: Int)
    }
}
