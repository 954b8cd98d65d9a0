/*
 * Collects a name, category, subcategory and notes for a geopoint whose address and coordinates
 * arrive in the launching intent, and turns them into a creation request. The four edit fields
 * share one text watcher and one focus listener, which keep the floating labels and the field
 * icons in step with what is typed and which field has focus. Tapping send checks that the name is
 * not blank and logs an analytics event. Confirming the dialog then builds a payload with the
 * client id, hands it to the presenter and shows a feedback dialog fragment. The presenter is
 * created with the activity and destroyed in onDestroy.
 */
package com.lw.pls.smartphonelocator.ui.geopoints

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.google.firebase.analytics.FirebaseAnalytics
import com.lw.pls.smartphonelocator.R
import com.lw.pls.smartphonelocator.core.AppStateManager
import com.lw.pls.smartphonelocator.core.MessageTypeEnum
import com.lw.pls.smartphonelocator.services.devices.GeopointCreationRequestMessagePayload
import com.lw.pls.smartphonelocator.ui.setgeofencelocation.SetGeopointLocationActivity

class RequestCreateGeopointActivity : AppCompatActivity(),
    RequestCreateGeopointPresenter.View, BroadcastFeedbackDialogFragment.BroadcastFeedbackDialogListener
{

    private lateinit var geopointNameEditText: EditText
    private lateinit var geopointCategoryEditText: EditText
    private lateinit var geopointSubcategoryEditText: EditText
    private lateinit var geopointNotesEditText: EditText
    private lateinit var geopointAddressTextView: TextView
    private lateinit var geopointNameTextView: TextView
    private lateinit var geopointCategoryTextView: TextView
    private lateinit var geopointSubcategoryTextView: TextView
    private lateinit var geopointNotesTextView: TextView
    private lateinit var notesIcon : ImageView
    // Both coordinates stay 0.0 until onCreate copies them from the intent extras.
    private var geopointLat : Double = 0.0
    private var geopointLng : Double = 0.0
    private lateinit var geopointAddress: String
    private lateinit var firebaseAnalytics: FirebaseAnalytics

    // The presenter is built during field initialisation, before onCreate, with this activity as
    // its view.
    private val presenter = RequestCreateGeopointPresenter(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.request_create_geopoint_activity)

        // A missing or null "geopointAddress" extra makes the cast throw, so the launching intent
        // must always supply it.
        this.geopointAddress = intent.extras?.getString("geopointAddress") as String
        // The !! throws if the intent has no extras at all; a missing key yields 0.0 rather than
        // an error.
        this.geopointLat = intent.extras!!.getDouble("geopointLat")
        this.geopointLng = intent.extras!!.getDouble("geopointLng")

        this.firebaseAnalytics = FirebaseAnalytics.getInstance(this)

        // initViews must run after geopointAddress is set, because it copies that value into the
        // address label.
        initViews()
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.destroy()
    }

    // The event is logged on every send tap, whether or not the name then passes validation in
    // invalidateForm.
    private fun logCustomEvent() {
        val params = Bundle()
        params.putString("geofenceName", geopointNameEditText.text.toString())
        params.putString("geofenceAddress", this.geopointAddress)
        params.putDouble("latitude", this.geopointLat)
        params.putDouble("longitude", this.geopointLng)
        firebaseAnalytics.logEvent("geofence_creation_request", params)
    }

    private fun initViews() {
        notesIcon = findViewById(R.id.notesIcon)
        geopointAddressTextView = findViewById(R.id.txtAddress)
        geopointAddressTextView.text = geopointAddress
        geopointNameEditText = findViewById(R.id.txtGeofenceName)
        geopointNameEditText.addTextChangedListener(textWatcher)
        geopointNameEditText.onFocusChangeListener = focusChange

        geopointCategoryEditText = findViewById(R.id.txtGeofenceCategory)
        geopointCategoryEditText.addTextChangedListener(textWatcher)
        geopointCategoryEditText.onFocusChangeListener = focusChange

        geopointSubcategoryEditText = findViewById(R.id.txtGeofenceSubcategory)
        geopointSubcategoryEditText.addTextChangedListener(textWatcher)
        geopointSubcategoryEditText.onFocusChangeListener = focusChange

        geopointNotesEditText = findViewById(R.id.txtGeofenceNotes)
        geopointNotesEditText.addTextChangedListener(textWatcher)
        geopointNotesEditText.onFocusChangeListener = focusChange

        geopointNameTextView = findViewById(R.id.lblGeofenceName)
        geopointCategoryTextView = findViewById(R.id.lblGeofenceCategory)
        geopointSubcategoryTextView = findViewById(R.id.lblGeofenceSubccategory)
        geopointNotesTextView = findViewById(R.id.lblGeofenceNotes)

        val sendRequestButton = findViewById<Button>(R.id.btnSendGeofenceRequest)
        // The form is validated first, so an empty name shows the obligatory message instead of
        // opening the confirmation dialog.
        sendRequestButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                invalidateForm()
                logCustomEvent()
            }
        })

        val backButton = findViewById<ImageView>(R.id.btnBack)
        // The back arrow and the system back key share the same navigation, so both reopen the
        // location picker.
        backButton.setOnClickListener{ view ->
            navigateToSetGeopointLocationActivity();
        }

    }

    // The message type reaches the dialog fragment through its arguments bundle under the
    // "MessageTypeFeedback" key.
    private fun showFeedback(messageType: Int) {
        val dialog = BroadcastFeedbackDialogFragment()
        val args = Bundle()
        args.putInt("MessageTypeFeedback", messageType)
        dialog.arguments = args
        dialog.show(supportFragmentManager, "BroadcastFeedbackDialogFragment")
    }

    // Only afterTextChanged does any work, and it refreshes the labels of all four fields
    // whichever one changed.
    private val textWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

        }

        override fun afterTextChanged(s: Editable) {
            showHintLabels()
        }
    }

    // A label is visible only while its field holds text, and it is hidden with GONE when the
    // field is empty. Its text is rewritten each time, which also clears the obligatory message:
    // if the name label says the field is required and the user types "A", the label switches back
    // to the name caption.
    private fun showHintLabels() {
        val name = geopointNameEditText.text.toString()
        if (name.isEmpty()) {
            geopointNameTextView.visibility = View.GONE
        } else {
            geopointNameTextView.visibility = View.VISIBLE
            geopointNameTextView.setText(R.string.geofence_name)
        }

        if (geopointCategoryEditText.text.toString().isEmpty()) {
            geopointCategoryTextView.visibility = View.GONE
        } else {
            geopointCategoryTextView.visibility = View.VISIBLE
            geopointCategoryTextView.setText(R.string.geofence_category)
        }

        if (geopointSubcategoryEditText.text.toString().isEmpty()) {
            geopointSubcategoryTextView.visibility = View.GONE
        } else {
            geopointSubcategoryTextView.visibility = View.VISIBLE
            geopointSubcategoryTextView.setText(R.string.geofence_subcategory)
        }

        if (geopointNotesEditText.text.toString().isEmpty()) {
            geopointNotesTextView.visibility = View.GONE
        } else {
            geopointNotesTextView.visibility = View.VISIBLE
            geopointNotesTextView.setText(R.string.geofence_notes)
        }
    }

    // Labels refresh on both gaining and losing focus, but the icons change only when a field
    // gains focus.
    private val focusChange = View.OnFocusChangeListener { v, hasFocus ->
        showHintLabels();
        if (hasFocus) {
            textViewHasFocus(v)
        }
    }

    private fun navigateToSetGeopointLocationActivity() {
        // The activity finishes before the picker starts, and the picker is started with a plain
        // intent that carries no extras.
        finish()
        startActivity(Intent(this, SetGeopointLocationActivity::class.java))
    }

    override fun onBackPressed() {
        navigateToSetGeopointLocationActivity()
    }

    private fun invalidateForm() {
        val name = geopointNameEditText.text.toString()
        // Trimming makes a name of only spaces, such as "   ", count as blank, so the request
        // cannot be sent without a real name.
        if (!name.trim().isEmpty()) {
            showConfirmationDialog()
        } else {
            geopointNameTextView.visibility = View.VISIBLE
            geopointNameTextView.setText(R.string.field_obligatory)
        }
    }

    // All four icons are first reset to their normal drawables, then only the focused field's icon
    // is swapped for its selected version. The notes field has no compound drawable, so its
    // highlight goes on the separate notesIcon image.
    private fun textViewHasFocus(v: View) {
        geopointNameEditText.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.person_form,0,0,0)
        geopointCategoryEditText.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.category_form,0,0,0)
        geopointSubcategoryEditText.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.subcategory_form,0,0,0)
        notesIcon.setImageResource(R.drawable.notes_form)
        if (v == geopointNameEditText) {
            geopointNameEditText.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.person_form_selected,0,0,0)
        } else if (v == geopointCategoryEditText) {
            geopointCategoryEditText.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.category_form_selected,0,0,0)
        } else if (v == geopointSubcategoryEditText) {
            geopointSubcategoryEditText.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.subcategory_form_selected,0,0,0)
        } else if (v == geopointNotesEditText) {
            notesIcon.setImageResource(R.drawable.notes_form_selected)
        }
    }

    private fun showConfirmationDialog() {
        val builder = AlertDialog.Builder(this)
        // The dialog cannot be dismissed by tapping outside it or by pressing back, so the user
        // must pick one of its two buttons.
        builder.setMessage(R.string.send_geopoint_request_confirmation_message)
            .setTitle(R.string.message)
            .setCancelable(false)
            .setPositiveButton(R.string.cancel,
                object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface, id: Int) {
                        dialog.dismiss()
                    }
                })
            .setNegativeButton(R.string.ok,
                object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface, id: Int) {
                        buildGeopointRequest()
                        showFeedback(MessageTypeEnum.RequestCreationGeopoint.value)
                    }
                })
        builder.create()
        builder.show()
    }

    // The payload reads the fields when the user confirms, so any edit made before that point is
    // included. The address is taken from the label, which holds the address passed in the intent.
    override fun buildGeopointRequest() {
        val payload = GeopointCreationRequestMessagePayload()
        payload.clientId = AppStateManager.getClientId()
        payload.name = geopointNameEditText.text.toString()
        payload.category = geopointCategoryEditText.text.toString()
        payload.subcategory = geopointSubcategoryEditText.text.toString()
        payload.notes = geopointNotesEditText.text.toString()
        payload.address = geopointAddressTextView.text.toString()
        payload.lat = geopointLat
        payload.lng = geopointLng
        presenter.enqueueRequestCreateGeopoint(payload)
    }

    // Satisfies the presenter's View contract by finishing this activity.
    override fun hideSheet() {
        finish()
    }



}
