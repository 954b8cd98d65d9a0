/*
 * Holds the views of one geofence list row, looked up once from the inflated row so an adapter can
 * bind the name, distance, address, check-in button and detail icon without searching again.
 */
package com.lw.pls.smartphonelocator.ui.geopoints

import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.lw.pls.smartphonelocator.R

class CustomViewHolder(v: View) : RecyclerView.ViewHolder(v) {

    var nameTextView: TextView = v.findViewById(R.id.txtZoneName)

    var distanceTextView: TextView = v.findViewById(R.id.txtZoneDistance)

    var addressTextView: TextView = v.findViewById(R.id.txtZoneAdress)

    var checkinButton: Button = v.findViewById(R.id.btnCheckIn)

    var goBrandDetailImageView: ImageView = v.findViewById(R.id.goBrandDetail)
}
