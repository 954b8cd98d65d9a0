/*
 * Asks for fine and background location and then moves on to the next screen. Allow skips the
 * request when both are already granted; otherwise the system result decides, and the flow
 * continues only when both are granted. A refusal leads either to a dialog that opens this app's
 * settings or to an explanatory message, depending on the rationale check. Deny confirms in a
 * dialog and continues with background recorded as not granted, and navigateToNextActivity picks
 * geopoints or vehicle pairing.
 */
package com.lw.pls.smartphonelocator.ui.activation

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import com.lw.pls.smartphonelocator.R
import com.lw.pls.smartphonelocator.core.AppStateManager
import com.lw.pls.smartphonelocator.ui.geopoints.GeopointsActivity
import com.lw.pls.smartphonelocator.ui.pairAutomotor.PairAutomotorByDefaultActivity

class GPSPermissionRequestFeedbackActivity : AppCompatActivity() {

    companion object {
        /**
         * Matched in onRequestPermissionsResult so results of other permission requests are
         * ignored.
         */
        const val REQUEST_PERMISSIONS_REQUEST_CODE = 34
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gpspermission_request)
        initViews()
    }

    private fun initViews() {
        findViewById<TextView>(R.id.deny_permissions_button).setOnClickListener {
            val builder = AlertDialog.Builder(this)

            // OK on the denial dialog still continues the flow, background not granted; cancel stays
            // on this screen.
            builder.setMessage(R.string.permission_message_background_denied)
                .setPositiveButton(getString(R.string.ok)) { dialog, id -> navigateToNextActivity(false) }
                .setNegativeButton(getString(R.string.cancel)) { dialog, id -> }

            builder.create().show()
        }

        findViewById<TextView>(R.id.allow_permissions_button).setOnClickListener {
            if (!hasPermissions()) startLocationPermissionRequest() else navigateToNextActivity()
        }
    }

    /**
     * True only when both permissions are granted; one alone is not enough to skip the request.
     */
    private fun hasPermissions(): Boolean {
        return ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(
            this,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION
        ) ==
                PackageManager.PERMISSION_GRANTED
    }

    /**
     * Both are asked in one request, fine first and background second, and
     * onRequestPermissionsResult relies on that order.
     */
    private fun startLocationPermissionRequest() {
        ActivityCompat.requestPermissions(
            this@GPSPermissionRequestFeedbackActivity,
            arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION
            ),
            REQUEST_PERMISSIONS_REQUEST_CODE
        )
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray
    ) {
        if (requestCode != REQUEST_PERMISSIONS_REQUEST_CODE) return

        // PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so the sum is 0 only when both are
        // granted: 0 + -1 gives -1 and takes the else branch.
        if (grantResults.isNotEmpty() && grantResults[0] + grantResults[1] == PackageManager.PERMISSION_GRANTED) {
            // Both permissions have been granted. Proceed with the program flow
            navigateToNextActivity()
        } else {
            // Looks only at background location, the second entry; when no rationale should be
            // shown, the dialog offers the settings screen, otherwise a message explains the
            // background permission.
            if (!shouldShowRequestPermissionRationale(permissions[1])) {
                val builder = AlertDialog.Builder(this)
                builder.setTitle(R.string.permissions_required_title)
                builder.setMessage(R.string.permissions_denied_message)
                builder.setNegativeButton(R.string.cancel) { dialog, which -> }
                builder.setPositiveButton(getString(R.string.ok)) { dialog, id ->
                    // Build intent that displays the App settings screen
                    val intent = Intent()
                    intent.action =
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                    // A package URI with this app's name makes the settings action open this app's
                    // details page.
                    val uri = Uri.fromParts(
                        "package",
                        packageName, null
                    )
                    intent.data = uri
                    startActivity(intent)
                }
                builder.create().show()
            } else {
                showMessage(R.string.message_background_permission)
            }
        }
    }

    fun navigateToLinkVehicleActivity() {
        val intent = Intent(this, PairAutomotorByDefaultActivity::class.java)
        // Passes this activity's local class name as the origin extra.
        intent.putExtra("origin", localClassName)
        startActivity(intent)
        finish()
    }

    fun navigateToGeopointsActivity() {
        val intent = Intent(this, GeopointsActivity::class.java)
        // Clearing the task makes geopoints the only activity, so Back does not lead back to this
        // screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        startActivity(intent)
        finish()
    }

    fun navigateToNextActivity(backgroundGranted: Boolean = true) {
        // Records whether background location was granted before leaving. A stored vehicle id then
        // decides whether the next screen is geopoints or pairing.
        AppStateManager.savePermissionBackground(backgroundGranted)

        if (AppStateManager.getLinkedVehicleId().isNotEmpty()) navigateToGeopointsActivity()
        else navigateToLinkVehicleActivity()
    }

    /**
     * Shows a string resource in a dialog whose OK button only closes it.
     */
    fun showMessage(message: Int) {
        val builder = AlertDialog.Builder(this)

        builder.setMessage(message).setPositiveButton(getString(R.string.ok)) { dialog, id -> }

        builder.create().show()
    }
}
