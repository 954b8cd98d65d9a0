/*
 * Binds a list of GeopointResponse items to geopoints_item rows showing name, address and a
 * distance in metres or kilometres with two decimals. Check-in is enabled only when the truncated
 * distance is at most 100 m, matching the detail screen. Clicks on the check-in button or the
 * detail image are forwarded to the GeopointsAdapterInterface given at construction, carrying the
 * geopoint id or the whole item.
 */
package com.lw.pls.smartphonelocator.ui.geopoints

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.lw.pls.smartphonelocator.R
import com.lw.pls.smartphonelocator.core.DistanceUnitConverter
import com.lw.pls.smartphonelocator.services.clients.GeopointResponse

class GeopointsAdapter(private val activity: Activity, var items: ArrayList<GeopointResponse>, val btnlistener: GeopointsAdapterInterface) : RecyclerView.Adapter<CustomViewHolder>() {

    private var geopointOnClickListener: GeopointsAdapterInterface? = null


    override fun getItemCount(): Int {
        // The row count follows items directly, so replacing or changing items shows up only after
        // the owner notifies the adapter.
        return items.count()
    }

    interface GeopointsAdapterInterface {
        fun onBtnCheckInClick(idGeofence: String?, v: View)
        fun onNavigateToGeopointDetail(geofence: GeopointResponse, v: View)
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CustomViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.geopoints_item, parent, false)
        return CustomViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: CustomViewHolder, position: Int) {

        val item = items[position]

        holder.nameTextView?.text = item.name!!
        holder.addressTextView?.text = item.address

        // Enablement is set on every bind because recycled holders keep the state left by their
        // previous item.
        holder.checkinButton!!.setEnabled(item.relativeDistance!!.toInt() <= 100)

        var distance = item.relativeDistance ?: 0.0
        var measureUnit = "m"
        // Same threshold as the detail screen: above 1000 m the distance is converted and labelled
        // "km".
        if (item.relativeDistance!! > 1000) {
            distance = DistanceUnitConverter.fromMetersToKilometers(distance)
            measureUnit = "km"
        }
        val formattedDistance = String.format("%.2f", distance)
        holder.distanceTextView?.text = formattedDistance + measureUnit

        geopointOnClickListener = btnlistener
        // Listeners are set again on each bind so a recycled holder reports the item now at this
        // position, not the one it showed before.
        holder.checkinButton!!.setOnClickListener {
            geopointOnClickListener?.onBtnCheckInClick(item.id, it)
        }

        holder.goBrandDetailImageView!!.setOnClickListener {
            geopointOnClickListener?.onNavigateToGeopointDetail(item, it)
        }
    }


}
