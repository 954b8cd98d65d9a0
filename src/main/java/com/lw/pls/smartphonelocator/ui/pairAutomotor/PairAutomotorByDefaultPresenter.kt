/*
 * Drives a vehicle list screen that searches vehicles and pairs one with the device as its
 * default, through a view that implements the nested View interface. Each public call shows
 * progress, sends an asynchronous Retrofit request, and reports the outcome from the callback as
 * data or a message. Client and device identifiers come from AppStateManager at call time. The
 * view is nullable and destroy clears it, so callbacks that arrive after the screen is gone do
 * nothing through the safe calls.
 */
package com.lw.pls.smartphonelocator.ui.pairAutomotor

import com.lw.pls.smartphonelocator.Main
import com.lw.pls.smartphonelocator.R
import com.lw.pls.smartphonelocator.core.AppStateManager
import com.lw.pls.smartphonelocator.core.NetworkChangeReceiver
import com.lw.pls.smartphonelocator.services.clients.ClientServices
import com.lw.pls.smartphonelocator.services.clients.PairAutomotorByDefaultPayload
import com.lw.pls.smartphonelocator.services.clients.SearchQuery
import com.lw.pls.smartphonelocator.services.clients.VehicleResponse
import com.lw.pls.smartphonelocator.services.shared.CollectionResponse

import java.util.ArrayList

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PairAutomotorByDefaultPresenter(var view: View?) {

    /**
     * Requests a fixed page size of 10 for the given page. Only a 200 hands items and total to the
     * view; any other status just hides progress, and transport failures go through showError.
     */
    fun searchAutomotors(page: Int, query: SearchQuery) {
        view?.showProgress()
        ClientServices.create()
                .searchAutomotors(AppStateManager.getClientId(), AppStateManager.getClientSubdomain(), query, page, 10).enqueue(object : Callback<CollectionResponse<VehicleResponse>> {
                    override fun onResponse(call: Call<CollectionResponse<VehicleResponse>>?, response: Response<CollectionResponse<VehicleResponse>>?) {
                        if (response != null && response.code() == 200)
                            // Precondition: a 200 response carries a body, since both reads use
                            // !!.
                            view?.receiveVehicles(response.body()!!.items, response.body()!!.total)

                        view?.hideProgress()
                    }

                    override fun onFailure(call: Call<CollectionResponse<VehicleResponse>>, t: Throwable?) {
                        showError()
                    }
                })
    }

    /**
     * The vehicle is not sent to the server; it is only handed back to the view on a 200, so the
     * view knows which vehicle was linked.
     */
    fun pairAutomotor(pairAutomotorPayload: PairAutomotorByDefaultPayload, vehicle: VehicleResponse) {
        view?.showProgress()

        ClientServices.create()
                .pairAutomotor(AppStateManager.getDeviceId(), pairAutomotorPayload).enqueue(object : Callback<Void> {
                    override fun onResponse(call: Call<Void>?, response: Response<Void>?) {
                        view?.hideProgress()

                        if (response != null && response.code() == 200)
                            view?.linkedVehicle(vehicle)

                        // A 404 and a transport failure both end in the link failure message; any
                        // other non-200 status only hides progress.
                        if (response != null && response.code() == 404)
                            showLinkVehicleError()
                    }

                    override fun onFailure(call: Call<Void>, t: Throwable?) {
                        showLinkVehicleError()
                    }

                })
    }

    fun destroy() {
        view = null
    }

    private fun showLinkVehicleError() {
        view?.hideProgress()
        view?.showMessage(R.string.link_vehicle_failure_message)
    }

    /**
     * The connectivity check runs when the error arrives, using the application context
     * Main.context, and picks the no-internet message over the generic one.
     */
    private fun showError() {
        view?.hideProgress()

        var errorMessage = R.string.generic_error

        if (!NetworkChangeReceiver.hasInternetAccess(Main.context))
            errorMessage = R.string.no_internet_access

        view?.showMessage(errorMessage)
    }

    /**
     * Retrofit on Android runs these callbacks on the main thread, so implementations can touch
     * views directly.
     */
    interface View {

        fun receiveVehicles(vehicles: MutableIterable<VehicleResponse>, totalVehicles: Long)
        fun hideProgress()
        fun showMessage(stringId: Int)
        fun showProgress()
        fun setUpAdapter(data: ArrayList<VehicleResponse>?)
        fun linkedVehicle(vehicle: VehicleResponse)
    }
}
