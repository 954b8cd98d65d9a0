/*
 * Settings screen for the vehicle linked to this device. It reads the linked vehicle's id, model,
 * plate and color from AppStateManager to choose between the linked and unlinked layouts. From
 * there the user can open the pairing screen, or confirm an unlink that is handed to
 * PairAutomorSettingsPresenter. The presenter reports back through the View methods: progress, an
 * error message, or unLinkedVehicle, which shows feedback, clears the stored vehicle and redraws
 * the screen.
 */
package com.lw.pls.smartphonelocator.ui.pairAutomotor

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.lw.pls.smartphonelocator.R
import com.lw.pls.smartphonelocator.core.MessageTypeEnum
import com.lw.pls.smartphonelocator.services.clients.PairAutomotorByDefaultPayload
import com.lw.pls.smartphonelocator.ui.geopoints.BroadcastFeedbackDialogFragment
import com.lw.pls.smartphonelocator.ui.settings.SettingsMenuActivity

class PairAutomorSettingsActivity : AppCompatActivity(), PairAutomorSettingsPresenter.View,
    BroadcastFeedbackDialogFragment.BroadcastFeedbackDialogListener {
    /**
     * The presenter holds this activity as its view from construction until onDestroy.
     */
    private val presenter : PairAutomorSettingsPresenter = PairAutomorSettingsPresenter(this)
    /**
     * One dialog instance is reused for every feedback message; showFeedback dismisses it first if
     * it is still added, and onPause stops its timer.
     */
    val commandFeedbackDialog = BroadcastFeedbackDialogFragment()
    private lateinit var progress: ProgressBar
    private lateinit var vehicleModelTextView: TextView
    private lateinit var vehiclePlateTextView: TextView
    private lateinit var vehicleColor1TextView: TextView
    private lateinit var linkVehicleStateTextView: TextView
    private lateinit var pairVehicleButton : Button
    private lateinit var unPairVehicleButton : Button
    private lateinit var linkVehicleStateImageView: ImageView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        initViews()
    }

    /**
     * Must run after setContentView, since every lateinit view is looked up here;
     * setLinkVehicleInformation at the end depends on those views being assigned.
     */
    private fun initViews(){
        progress = findViewById(R.id.progressBar)
        // The progress bar stays hidden until the presenter calls showProgress.
        progress.visibility = View.GONE

        vehicleModelTextView = findViewById(R.id.model_text_view)
        vehiclePlateTextView = findViewById(R.id.plate_text_view)
        vehicleColor1TextView = findViewById(R.id.color_1_text_view)
        linkVehicleStateTextView = findViewById(R.id.vehicle_link_sate_text_view)
        linkVehicleStateImageView = findViewById(R.id.linked_vehicle_image_view)

        pairVehicleButton = findViewById(R.id.link_vehicle_button)
        pairVehicleButton.setOnClickListener {
            navigateToLinkVehicleActivity()
        }

        // Unlinking is not sent right away; it first goes through the confirmation dialog.
        unPairVehicleButton = findViewById(R.id.unlink_vehicule_button)
        unPairVehicleButton.setOnClickListener {
            showConfirmationMessage(R.string.unlink_vehicle_confirmation_message)
        }

        var backButton = findViewById<ImageView>(R.id.back_button)
        backButton.setOnClickListener{
            navigateToSettingsMenuActivity()
        }

        setLinkVehicleInformation()

    }

    /**
     * The feedback dialog's timer is stopped whenever the activity leaves the foreground, though
     * the dialog itself is not dismissed here.
     */
    override fun onPause() {
        super.onPause()
        commandFeedbackDialog.stopTimer()
    }

    /**
     * Clearing the presenter's view keeps network callbacks that arrive after destruction from
     * touching this activity's views.
     */
    override fun onDestroy() {
        super.onDestroy()
        presenter.destroy()
    }

    // The positive button cancels; the negative button confirms the unlink.
    fun showConfirmationMessage(stringId: Int){
        val builder = AlertDialog.Builder(this)
        builder.setMessage(stringId)
            .setPositiveButton(getString(R.string.cancel),
                DialogInterface.OnClickListener { dialog, _ ->
                    dialog.dismiss()
                })
            .setNegativeButton(R.string.ok,
                DialogInterface.OnClickListener { _, _ ->
                    var pairAutomotorPayload = PairAutomotorByDefaultPayload()
                    // The linked vehicle id is read when the user confirms, not when the dialog is
                    // built.
                    pairAutomotorPayload.automotorId = com.lw.pls.smartphonelocator.core.AppStateManager.getLinkedVehicleId()
                    presenter.unPairAutomotor(pairAutomotorPayload)
                })
        // Not cancelable, so the dialog can only close through one of its two buttons.
        builder.setCancelable(false)
        builder.create().show()
    }

    /**
     * Passes the message type to the dialog through its arguments bundle under
     * MessageTypeFeedback; dismissing first lets the same fragment instance be shown again with
     * new arguments.
     */
    private fun showFeedback(messageType: Int){
        if(commandFeedbackDialog.isAdded){
            commandFeedbackDialog.dismiss()
        }
        val args = Bundle()
        args.putInt("MessageTypeFeedback", messageType)
        commandFeedbackDialog.setArguments(args)
        commandFeedbackDialog.show(supportFragmentManager, "BroadcastFeedbackDialogFragment")
    }


    /**
     * Both navigations finish this activity, so it is not left in the back stack behind the next
     * screen.
     */
    private fun navigateToSettingsMenuActivity(){
        finish()
        val intent = Intent(this, SettingsMenuActivity::class.java)
        startActivity(intent)
    }

    private fun navigateToLinkVehicleActivity(){
        val intent = Intent(this, PairAutomotorByDefaultActivity::class.java)
        intent.putExtra("origin", "SettingsActivity")
        finish()
        startActivity(intent)
    }

    /**
     * Chooses the layout from the stored vehicle id. A non-empty id shows the linked icon and the
     * unlink button; an empty one shows the unlinked state text and the link button. The two
     * checks cover every length, so exactly one branch runs.
     */
    private fun setLinkVehicleInformation(){
        if(com.lw.pls.smartphonelocator.core.AppStateManager.getLinkedVehicleId().length > 0 ){
            linkVehicleStateImageView.setBackground(resources.getDrawable(R.drawable.linked_vehicle_icon, null));
            linkVehicleStateTextView.visibility = View.GONE
            unPairVehicleButton.visibility = View.VISIBLE
            pairVehicleButton.visibility = View.GONE
        }
        if(com.lw.pls.smartphonelocator.core.AppStateManager.getLinkedVehicleId().length == 0){
            linkVehicleStateImageView.setBackground(resources.getDrawable(R.drawable.unlinked_vehicle_icon, null));
            linkVehicleStateTextView.visibility = View.VISIBLE
            unPairVehicleButton.visibility = View.GONE
            pairVehicleButton.visibility = View.VISIBLE
        }
        // Model, plate and color are written in both states; after unLinkedVehicle they are empty
        // strings.
        vehicleModelTextView.text = com.lw.pls.smartphonelocator.core.AppStateManager.getLinkedVehicleModel()
        vehiclePlateTextView.text = com.lw.pls.smartphonelocator.core.AppStateManager.getLinkedVehiclePlate()
        vehicleColor1TextView.text = com.lw.pls.smartphonelocator.core.AppStateManager.getLinkedVehicleColor1()
    }

    /**
     * Back goes explicitly to the settings menu instead of whatever lies below in the task.
     */
    override fun onBackPressed() {
        startActivity(Intent(this, SettingsMenuActivity::class.java))
        finish()
    }

    override fun showProgress() {
        progress.visibility = View.VISIBLE
    }

    override fun hideProgress() {
        progress.visibility = View.GONE
    }

    override fun unLinkedVehicle() {
        // Feedback is shown first, then the stored vehicle is cleared. An empty id is what
        // setLinkVehicleInformation treats as unlinked.
        showFeedback(MessageTypeEnum.unlinkAutomotor.value)
        com.lw.pls.smartphonelocator.core.AppStateManager.saveLinkedVehicleId("")
        com.lw.pls.smartphonelocator.core.AppStateManager.saveLinkedVehicleModel("")
        com.lw.pls.smartphonelocator.core.AppStateManager.saveLinkedVehiclePlate("")
        com.lw.pls.smartphonelocator.core.AppStateManager.saveLinkedVehicleColor1("")
        setLinkVehicleInformation()
        unPairVehicleButton.visibility = View.GONE
        pairVehicleButton.visibility = View.VISIBLE
    }

    /**
     * The dialog has only an OK button, whose click does nothing beyond the default dismissal.
     */
    override fun showMessage(message: Int) {
        val builder = AlertDialog.Builder(this)
        builder.setMessage(message)
            .setPositiveButton(getString(R.string.ok),
                DialogInterface.OnClickListener { dialog, id ->
                })
        builder.create().show()
    }

    override fun hideSheet() {
        commandFeedbackDialog.dismiss()
    }
}
