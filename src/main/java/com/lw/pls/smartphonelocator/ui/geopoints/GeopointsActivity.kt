/*
 * Lists geopoints a page at a time. onResume checks, in order, the location permission, the GPS
 * provider and a recorded fix, and sends the user to the matching feedback screen; only when all
 * three pass does it load page 0. Pull-to-refresh and scrolling to the bottom also call loadPage,
 * which asks the presenter for a page. The presenter answers through the View callbacks:
 * receiveGeopoints either replaces the adapter or appends to it. The page, total and loading
 * fields are shared between the scroll listener and those callbacks. Check-in and SOS ask the
 * presenter to build the message, then show a feedback dialog.
 */
package com.lw.pls.smartphonelocator.ui.geopoints

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.lw.pls.smartphonelocator.R
import com.lw.pls.smartphonelocator.bakground.GpsDataPayloadsCollector
import com.lw.pls.smartphonelocator.bakground.MainPublisher
import com.lw.pls.smartphonelocator.bakground.MovementDetector
import com.lw.pls.smartphonelocator.core.AppStateManager
import com.lw.pls.smartphonelocator.core.MessageTypeEnum
import com.lw.pls.smartphonelocator.services.clients.GeopointResponse
import com.lw.pls.smartphonelocator.ui.activation.GPSPermissionRequestFeedbackActivity
import com.lw.pls.smartphonelocator.ui.pairAutomotor.PairAutomotorByTripActivity
import com.lw.pls.smartphonelocator.ui.setgeofencelocation.SetGeopointLocationActivity
import com.lw.pls.smartphonelocator.ui.settings.SettingsMenuActivity

import java.util.ArrayList

/**
 * Main screen: nearby geopoints, paged and refreshed by the presenter, with the bottom menu. It
 * starts the background collector, publisher and movement detector.
 */
class GeopointsActivity : AppCompatActivity(), GeofencesPresenter.View, GeopointsAdapter.GeopointsAdapterInterface,
        BottomMenu.BottomMenuListener, BroadcastFeedbackDialogFragment.BroadcastFeedbackDialogListener {

    /**
     * Built with this activity as its view and released in onDestroy.
     */
    private val presenter = GeofencesPresenter(this)
    private lateinit var recyclerView: RecyclerView
    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var progressBar: ProgressBar
    private var adapter: GeopointsAdapter? = null
    /**
     * page is the last page requested and total is the count from the last response; loading stops
     * the scroll listener from asking for the same page twice.
     */
    private var page = 0
    private var total = 0L
    private var loading = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_geopoints)

        // If a service is already running, it only gets onStartCommand again. For
        // GpsDataPayloadsCollector that requests GPS updates once more, so recreating this screen
        // after the permission is granted starts those updates.
        startService(Intent(this, GpsDataPayloadsCollector::class.java))
        startService(Intent(this, MainPublisher::class.java))
        startService(Intent(this, MovementDetector::class.java))

        progressBar = findViewById(R.id.geopoints_progress_bar)
        swipeRefresh = findViewById(R.id.geopoints_swipe_refresh)
        // Reloading page 0 replaces the adapter, so the list starts over instead of growing.
        swipeRefresh.setOnRefreshListener { loadPage(0) }
        recyclerView = findViewById(R.id.geopoints_recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                val shown = adapter?.itemCount ?: 0
                // The next page is requested only at the bottom of the list, while no request is
                // pending and fewer items are shown than the server reported. For example, with
                // total 45, 20 items shown and page 0, it loads page 1. Before the first response
                // total is 0, so nothing is paged.
                if (!loading && shown < total && !recyclerView.canScrollVertically(1)) loadPage(page + 1)
            }
        })
        findViewById<View>(R.id.geopoints_menu_button).setOnClickListener {
            BottomMenu().show(supportFragmentManager, "BottomMenu")
        }
    }

    override fun onResume() {
        super.onResume()
        // Each check is a precondition for the next one. A last known location whose
        // generatedTimeAsEpoch is 0 leads to the no-fix screen. Every successful resume reloads
        // from page 0.
        when {
            ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ->
                navigateToNoGPSPermissionFeedbackActivity()
            !isGPSProviderActive() -> navigateToGPSOffFeedbackActivity()
            AppStateManager.getLastKnownLocation().generatedTimeAsEpoch == 0L -> navigateToNoGPSFixFeedbackActivity()
            else -> loadPage(0)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.destroy()
    }

    /**
     * page is set before the request, because receiveGeopoints reads it to decide whether to
     * replace or append. This method does not check loading itself, so a refresh or resume can
     * request while another page is in flight.
     */
    private fun loadPage(page: Int) {
        this.page = page
        loading = true
        presenter.getGeofences(page)
    }

    override fun receiveGeopoints(geopoints: Iterable<GeopointResponse>, totalGeopoints: Long) {
        total = totalGeopoints
        loading = false
        val items = ArrayList(geopoints.toList())
        // Page 0 always gets a fresh adapter. Later pages are appended and only the inserted range
        // is reported: 20 items plus 20 more gives notifyItemRangeInserted(20, 20).
        if (page == 0 || adapter == null) setUpAdapter(items) else {
            val start = adapter!!.items.size
            adapter!!.items.addAll(items)
            adapter!!.notifyItemRangeInserted(start, items.size)
        }
    }

    override fun setUpAdapter(body: ArrayList<GeopointResponse>) {
        adapter = GeopointsAdapter(this, body, this)
        recyclerView.adapter = adapter
    }

    override fun showProgress() {
        progressBar.visibility = View.VISIBLE
    }

    override fun hideProgress() {
        // Clearing loading here as well lets scrolling request again whenever the presenter hides
        // the progress bar.
        loading = false
        progressBar.visibility = View.GONE
    }

    override fun showMessage(stringId: Int) {
        Toast.makeText(this, stringId, Toast.LENGTH_LONG).show()
    }

    override fun stopSwipeRefresh() {
        swipeRefresh.isRefreshing = false
    }

    override fun navigateToGPSOffFeedbackActivity() {
        startActivity(Intent(this, GPSOffFeedbackActivity::class.java))
    }

    override fun navigateToNoGPSFixFeedbackActivity() {
        startActivity(Intent(this, GPSNoFixFeedbackActivity::class.java))
    }

    override fun navigateToNoGPSPermissionFeedbackActivity() {
        startActivity(Intent(this, GPSPermissionRequestFeedbackActivity::class.java))
    }

    override fun isGPSProviderActive(): Boolean {
        val locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
    }

    override fun onBtnCheckInClick(idGeofence: String?, v: View) {
        // The dialog is shown right after the message is built; it does not wait for the message
        // to be sent.
        presenter.buildCheckinMessage(idGeofence)
        showFeedback(MessageTypeEnum.Checkin.value)
    }

    override fun onNavigateToGeopointDetail(geofence: GeopointResponse, v: View) {
        val intent = Intent(this, GeopointDetailActivity::class.java)
        intent.putExtra("Geofence_detail", geofence)
        startActivity(intent)
    }

    private fun showFeedback(messageType: Int) {
        val dialog = BroadcastFeedbackDialogFragment()
        val args = Bundle()
        // The dialog reads the message type from this argument key.
        args.putInt("MessageTypeFeedback", messageType)
        dialog.arguments = args
        dialog.show(supportFragmentManager, "BroadcastFeedbackDialogFragment")
    }

    override fun closeBottomMenuButtonOnClick() {}

    override fun sosButtonOnClick() {
        presenter.buildSOSMessage()
        showFeedback(MessageTypeEnum.Sos.value)
    }

    override fun createNewGeopointButtonOnClick() {
        startActivity(Intent(this, SetGeopointLocationActivity::class.java))
    }

    override fun scanQrCodeButtonOnClick() {
        startActivity(Intent(this, PairAutomotorByTripActivity::class.java))
        // Finishing removes this screen from the back stack behind the pairing screen.
        finish()
    }

    override fun settingsButtonOnClick() {
        startActivity(Intent(this, SettingsMenuActivity::class.java))
    }

    override fun hideSheet() {}
}
