/*
 * Holds the plate and model text views of one inflated vehicle row, looked up once at construction
 * so binding does not search the layout again.
 */
package com.lw.pls.smartphonelocator.ui.pairAutomotor

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.lw.pls.smartphonelocator.R

class CustomViewHolder(v: View): RecyclerView.ViewHolder(v) {

    var plateTextView: TextView?

    var modelTextView: TextView?

    var colorTextView: TextView? = null

    init {
        plateTextView = v?.findViewById(R.id.plate_text_view)

        modelTextView = v?.findViewById(R.id.model_text_view)
    }
}
