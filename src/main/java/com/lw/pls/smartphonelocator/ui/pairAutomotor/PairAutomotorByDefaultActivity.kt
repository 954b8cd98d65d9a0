/*
 * Lets the user search vehicles by plate and link one as the default vehicle, then moves on to the
 * settings or geopoints screen. Typed text becomes a wildcard plate query that the presenter runs,
 * and the results come back through the View callbacks to fill a RecyclerView built with
 * LinkVehicleAdapter. Tapping a row opens a confirmation dialog whose accept action asks the
 * presenter to pair that vehicle. linkedVehicle then stores the vehicle's details in
 * AppStateManager. The availableVehicles field is shared state: setUpAdapter builds its adapter
 * from it, so it must be replaced before setUpAdapter is called. The "origin" extra decides where
 * back and success navigation lead and whether skipping is offered.
 */
package com.lw.pls.smartphonelocator.ui.pairAutomotor

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.lw.pls.smartphonelocator.R
import com.lw.pls.smartphonelocator.core.AppStateManager
import com.lw.pls.smartphonelocator.services.clients.PairAutomotorByDefaultPayload
import com.lw.pls.smartphonelocator.services.clients.SearchQuery
import com.lw.pls.smartphonelocator.services.clients.VehicleResponse
import com.lw.pls.smartphonelocator.services.shared.QueryString
import com.lw.pls.smartphonelocator.ui.geopoints.GeopointsActivity

import java.text.MessageFormat

class PairAutomotorByDefaultActivity : AppCompatActivity(), PairAutomotorByDefaultPresenter.View {

    //region BEHAVIORS
    lateinit var searchEditText: EditText
    var loading: Boolean = false
    lateinit var progress: ProgressBar
    lateinit var vehiclesRecyclerView: RecyclerView
    lateinit var layoutManager: RecyclerView.LayoutManager
    //endregion

    //region OTROS
    private lateinit var originActivity: String
    //endregion

    // Inicializacion de variables privadas
    private lateinit var selectedPlate: String
    /**
     * The presenter receives this activity as its View, so it can call back the SERVICE RESPONSES
     * methods below.
     */
    private val presenter = PairAutomotorByDefaultPresenter(this)
    /**
     * Backing list for the adapter; receiveVehicles replaces it with search results, and the
     * clearing paths empty it.
     */
    private var availableVehicles: ArrayList<VehicleResponse> = ArrayList()
    private lateinit var searchFeedbackImageView: ImageView
    private lateinit var searchVehiclesFeedbackTextView: TextView


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.link_vehicle_activity)
        // The launching intent must carry a non-null "origin" string extra, or the !! throws. The
        // value "SettingsActivity" switches the skip, back and success navigation behaviour.
        originActivity = intent.extras!!.getString("origin")!!
        initViews()
    }

    // Inicializacion de variables de la interfaz grafica
    private fun initViews() {
        progress = findViewById(R.id.progressBar)
        // Hidden and taking no layout space until a request starts; hideProgress later uses
        // INVISIBLE, which keeps the space reserved.
        progress.visibility = View.GONE
        searchFeedbackImageView = findViewById(R.id.search_vehicles_explanation_icon)
        searchVehiclesFeedbackTextView = findViewById(R.id.search_vehicles_feedback_text_view)
        searchEditText = findViewById(R.id.search_edit_text)
        searchEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                // Searching starts at three typed characters
                if (searchEditText.text.length >= 3 && searchEditText.text.isNotEmpty()) {
                    availableVehicles = ArrayList()
                    if (searchEditText.text.toString() == "") return
                    val fields: MutableList<String> = mutableListOf("plate")
                    val queryString = QueryString()
                    queryString.setFields(fields)
                   // The trailing asterisk makes this a prefix search on the plate field; for
                   // example, typing "ABC" sends the query "ABC*".
                   queryString.setQuery("${searchEditText.text}*")
                    val searchQuery = SearchQuery(queryString);
                    presenter.searchAutomotors(0, searchQuery)
                } else {
                    // Only a fully cleared field resets the screen to the instructions and an
                    // empty list. This uses vehiclesRecyclerView, which is assigned further down
                    // in initViews, before any typing can fire the watcher.
                    if (searchEditText.text.isEmpty()) {
                        setSearchInstructionsFeedback()
                        availableVehicles.clear()
                        setUpAdapter(null)
                        vehiclesRecyclerView.adapter!!.notifyDataSetChanged()
                    }
                }
            }
        })
        vehiclesRecyclerView = findViewById(R.id.available_vehicles_recyclerview)
        layoutManager = LinearLayoutManager(this)
        vehiclesRecyclerView.layoutManager = layoutManager
        vehiclesRecyclerView.setHasFixedSize(true)
        vehiclesRecyclerView.layoutManager = LinearLayoutManager(this)

        // Initial adapter over the still empty list; each row forwards taps to
        // showConfirmationDialog.
        vehiclesRecyclerView.adapter = LinkVehicleAdapter(this, availableVehicles,object :LinkVehicleAdapter.LinkVehicleAdapterInterface  {
            override fun onItemClickListener(vehicle: VehicleResponse, v: View?) {
                showConfirmationDialog(vehicle)
            }
        })

        val skipButtonTextView = findViewById<TextView>(R.id.skip_link_vehicle_feedback_text_view)
        val skipButton :Button = findViewById(R.id.skip_button)
        skipButton.setOnClickListener { navigateToGeopointsActivity()}
        // When opened from settings, the skip button and its explanation are hidden, because
        // success and back lead to settings instead.
        if(originActivity == "SettingsActivity"){
            skipButton.visibility  = View.GONE
            skipButtonTextView .visibility = View.GONE
        }
    }

    // Display the linkage warning to the user
    private fun showConfirmationDialog(vehicle: VehicleResponse) {
        val builder = AlertDialog.Builder(this)
        // The vehicle's plate is passed as the first argument of the MessageFormat pattern held in
        // the string resource.
        builder.setMessage(MessageFormat.format(resources.getString(R.string.link_vehicle_request_confirmation_message), vehicle.plate))
            .setTitle(R.string.message)
            .setCancelable(false)
            .setPositiveButton(R.string.cancel) { dialog, which -> dialog.dismiss()}
            .setNegativeButton(R.string.ok) { dialog, which ->
                val pairAutomotorByDefaultPayload = PairAutomotorByDefaultPayload()
                // Runs from the button labelled ok, which sits in the dialog's negative slot; the
                // cancel-labelled positive slot only dismisses. The list is emptied before the
                // pair request is sent.
                pairAutomotorByDefaultPayload.automotorId = vehicle.id
                selectedPlate = vehicle.plate.toString()
                availableVehicles.clear()
                presenter.pairAutomotor(pairAutomotorByDefaultPayload,vehicle)
            }
        val alertDialog = builder.create()
        alertDialog.show()
    }

    // Navigate to geopoints activity
    private fun navigateToGeopointsActivity() {
        startActivity(Intent(this, GeopointsActivity::class.java))
        // finish removes this screen, so back from geopoints does not return here.
        finish()
    }

    private fun navigateToSettingsActivity() {
        startActivity(Intent(this, PairAutomorSettingsActivity::class.java))
        finish()
    }

    /**
     * Back only acts when the screen came from settings, where it reopens
     * PairAutomorSettingsActivity. Otherwise the press is consumed with no effect, because super
     * is never called.
     */
    override fun onBackPressed() {
        if(originActivity == "SettingsActivity"){
            navigateToSettingsActivity()
        }

    }

    //region SERVICE RESPONSES
    override fun showProgress() {
        progress.visibility = View.VISIBLE
    }

    override fun hideProgress() {
        progress.visibility = View.INVISIBLE
    }

    /**
     * The body argument is not read: the adapter wraps the availableVehicles field, so callers
     * assign that field first, as receiveVehicles does.
     */
    override fun setUpAdapter(body: ArrayList<VehicleResponse>?) {
        vehiclesRecyclerView.adapter = LinkVehicleAdapter(this,availableVehicles,object: LinkVehicleAdapter.LinkVehicleAdapterInterface {
            override fun onItemClickListener(vehicle: VehicleResponse, v: View?) {
                showConfirmationDialog(vehicle)
            }
        })
    }

    override fun linkedVehicle(vehicle: VehicleResponse) {
        // plate, id and model must be non-null, or !! throws before anything is stored; a null or
        // empty color1 is saved as an empty string.
        AppStateManager.saveLinkedVehiclePlate(vehicle.plate!!)
        AppStateManager.saveLinkedVehicleId(vehicle.id!!)
        AppStateManager.saveLinkedVehicleModel(vehicle.model!!)
        AppStateManager.saveLinkedVehicleColor1(if (vehicle.color1 == null || vehicle.color1!!.isEmpty()) "" else vehicle.color1!!)
        val builder = android.app.AlertDialog.Builder(this)
        var message = MessageFormat.format(resources.getString(R.string.link_vehicle_by_default_succes_message), vehicle.plate )
        builder.setMessage(message)
            .setCancelable(false)
            .setPositiveButton(getString(R.string.ok)) { _, _ ->
                if(originActivity == "SettingsActivity"){
                    navigateToSettingsActivity()
                }else{
                    navigateToGeopointsActivity()
                }
            }
        builder.create().show()
    }

    override fun showMessage(stringId : Int) {
        val builder = android.app.AlertDialog.Builder(this)
        // Generic one-button alert for presenter messages given as string resource ids; ok just
        // closes it.
        builder.setMessage(stringId)
            .setCancelable(false)
            .setPositiveButton(getString(R.string.ok)) { _, _ -> }
        builder.create().show()
    }

    override fun receiveVehicles(vehicles: MutableIterable<VehicleResponse>, totalVehicles: Long) {
        when {
            // Results that arrive after the field was cleared are dropped, and the instructions
            // are shown instead.
            searchEditText.text.isEmpty() -> setSearchInstructionsFeedback()
            totalVehicles.toInt() == 0 -> {
                // A total of zero shows the no-results feedback and rebuilds the adapter over the
                // emptied list.
                setNoResultsFeedback()
                availableVehicles.clear()
                setUpAdapter(null)
                vehiclesRecyclerView.adapter!!.notifyDataSetChanged()
            }
            else -> {
                searchFeedbackImageView.visibility = View.GONE
                searchVehiclesFeedbackTextView.visibility = View.GONE
                // The received list must be an ArrayList at runtime; it becomes the backing field
                // that setUpAdapter reads on the next line.
                availableVehicles = vehicles as ArrayList<VehicleResponse>
                if (searchEditText.text.isNotEmpty()) setUpAdapter(vehicles)
            }
        }
    }
    //endregion

    //region INTERFACE FUNCIONS
    // Show no results feedback text
    private fun setNoResultsFeedback() {
        // Both feedback helpers set the icon and text and make both views visible; receiveVehicles
        // hides them again when results arrive.
        searchFeedbackImageView.background = resources.getDrawable(R.drawable.search_vehicle_no_results_icon)
        searchVehiclesFeedbackTextView.text = getString(R.string.no_vehicules)
        searchFeedbackImageView.visibility = View.VISIBLE
        searchVehiclesFeedbackTextView.visibility = View.VISIBLE
    }

    // Show search instructions
    private fun setSearchInstructionsFeedback() {
        // Instruction state shown when the search field is empty, replacing any no-results icon
        // and text.
        searchFeedbackImageView.background = resources.getDrawable(R.drawable.search_vehicules_icon)
        searchVehiclesFeedbackTextView.text = getString(R.string.search_vehicles_feedback)
        searchFeedbackImageView.visibility = View.VISIBLE
        searchVehiclesFeedbackTextView.visibility = View.VISIBLE
    }
    //endregion
}
