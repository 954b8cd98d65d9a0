/*
 * Shows a list of vehicles in a RecyclerView, inflating vehicle_item rows into CustomViewHolder
 * and writing each vehicle's plate and model. Taps are passed to the supplied listener along with
 * the tapped vehicle, but only for vehicles that have an id.
 */
package com.lw.pls.smartphonelocator.ui.pairAutomotor

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.lw.pls.smartphonelocator.R
import com.lw.pls.smartphonelocator.services.clients.VehicleResponse

class LinkVehicleAdapter(private val activity: Activity, var items : ArrayList<VehicleResponse>, val clicklistener: LinkVehicleAdapterInterface) : RecyclerView.Adapter<CustomViewHolder>() {

    private var vehicleOnClickListener: LinkVehicleAdapterInterface? = null

    interface LinkVehicleAdapterInterface {
        fun onItemClickListener(vehicle : VehicleResponse, v: View?)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CustomViewHolder {
        val layoutInflater = LayoutInflater.from(parent?.context)
        val cellForRow = layoutInflater.inflate(R.layout.vehicle_item, parent, false)
        return CustomViewHolder(cellForRow)
    }

    override fun onBindViewHolder(holder: CustomViewHolder, position: Int) {
        val item = items[position]
        vehicleOnClickListener = clicklistener
        // A vehicle with a null plate throws here during binding instead of showing an empty row.
        holder?.plateTextView?.text = item.plate ?: throw NullPointerException()
        holder?.modelTextView?.text = item.model

        holder?.itemView?.setOnClickListener { v ->
            vehicleOnClickListener?.takeIf { item.id != null }?.let {
                vehicleOnClickListener?.onItemClickListener(item, v)
            }
        }
    }
}
