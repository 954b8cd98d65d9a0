// Stand-in for the Google Maps SDK's com.google.android.gms.maps.SupportMapFragment, not the Maps
// SDK: the fragment's view is an empty FrameLayout (nothing is drawn) and it owns one GoogleMap.
package com.google.android.gms.maps

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment

class SupportMapFragment : Fragment() {
    private val map = GoogleMap()
    private val waiting = ArrayList<OnMapReadyCallback>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
            FrameLayout(inflater.context)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val callbacks = waiting.toList()
        waiting.clear()
        callbacks.forEach { it.onMapReady(map) }
    }

    /** Hands the map to the callback once the view exists, at once if it already does. */
    fun getMapAsync(callback: OnMapReadyCallback) {
        if (view != null) callback.onMapReady(map) else waiting.add(callback)
    }
}
