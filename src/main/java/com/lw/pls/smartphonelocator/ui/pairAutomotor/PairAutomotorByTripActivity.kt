/*
 * Lets the user link a vehicle by plate, either typed or read from a scanned QR code, and sends it
 * to PairAutomotorByTripPresenter, which reports back through showProgress, hideProgress and
 * showMessage. The camera scanner stays off until the scan button gets CAMERA permission through
 * Dexter. It is then started with this activity as the result handler. It is stopped on pause,
 * after any scan result and on back. The scanner view's enabled flag doubles as the "scan in
 * progress" state that onBackPressed reads. Leaving the screen always starts GeopointsActivity and
 * finishes this one.
 */
package com.lw.pls.smartphonelocator.ui.pairAutomotor

import android.Manifest
import android.content.Intent
import android.graphics.PorterDuff
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.google.zxing.Result
import com.karumi.dexter.Dexter
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionDeniedResponse
import com.karumi.dexter.listener.PermissionGrantedResponse
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.single.PermissionListener
import com.lw.pls.smartphonelocator.R
import com.lw.pls.smartphonelocator.services.clients.PairAutomotorQrModel
import com.lw.pls.smartphonelocator.ui.geopoints.GeopointsActivity

import java.text.MessageFormat

import me.dm7.barcodescanner.zxing.ZXingScannerView

class PairAutomotorByTripActivity : AppCompatActivity(), PairAutomotorByTripPresenter.View, ZXingScannerView.ResultHandler {
    /**
     * Assigned in initViews, so the presenter's showProgress and hideProgress are only valid after
     * onCreate.
     */
    lateinit var progress: ProgressBar
    /**
     * Built during field initialization with this activity as its view; the reference is dropped
     * in onDestroy.
     */
    private val presenter = PairAutomotorByTripPresenter(this)
    private lateinit var plateTextView: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pair_automotor)
        initViews()
    }

    override fun onPause() {
        super.onPause()
        stopScannerCamera()
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.destroy()
    }

    private fun initViews() {
        progress = findViewById(R.id.progressBar)
        progress.indeterminateDrawable.setColorFilter(resources.getColor(R.color.primaryColor), PorterDuff.Mode.SRC_IN)
        // INVISIBLE rather than GONE keeps the bar's layout space, so toggling it does not shift
        // the form.
        progress.visibility = View.INVISIBLE
        plateTextView = findViewById(R.id.plate_text_view)

        val scannerView = findViewById<ZXingScannerView>(R.id.scanner)
        // Starts disabled because onBackPressed treats an enabled scanner as an active scan.
        scannerView.setEnabled(false)

        val openScannerButton = findViewById<Button>(R.id.open_scanner_button);
        openScannerButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Clearing the plate fires onTextChanged, which disables the pair button until a
                // new plate is scanned or typed.
                plateTextView.text = ""
                Dexter.withActivity(this@PairAutomotorByTripActivity)
                        .withPermission(Manifest.permission.CAMERA)
                        .withListener(object : PermissionListener {
                            override fun onPermissionGranted(response: PermissionGrantedResponse) {
                                // Enabled first so a back press stops the camera, and the handler
                                // is set before startCamera so the first decode reaches
                                // handleResult.
                                findViewById<ZXingScannerView>(R.id.scanner).setEnabled(true)
                                findViewById<ZXingScannerView>(R.id.scanner).setResultHandler(this@PairAutomotorByTripActivity)
                                findViewById<ZXingScannerView>(R.id.scanner).startCamera()

                            }

                            override fun onPermissionDenied(response: PermissionDeniedResponse) {
                                // On denial the camera is never started and the scanner stays
                                // disabled.
                                showDialogMessage(resources.getString(R.string.activate_permissions))
                            }

                            // After an earlier denial the system is asked again.
                            override fun onPermissionRationaleShouldBeShown(permission: PermissionRequest, token: PermissionToken) {
                                token.continuePermissionRequest()
                            }
                        }).check()
            }
        })

        val pairButton = findViewById<Button>(R.id.pair_button)
        pairButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Sends whatever the field holds, whether typed or filled from a QR code.
                presenter.pairAutomotorByPlate(plateTextView.text.toString())
            }
        })

        plateTextView.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Reset on every change, then enabled from 3 characters: "AB" leaves it off, "AB1"
                // turns it on. Text set from a QR code passes through here too.
                pairButton.isEnabled = false
                if (plateTextView.text.length >= 3)
                    pairButton.isEnabled = true
            }
        })

        val backButton = findViewById<ImageView>(R.id.back_button)
        backButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Leaves even while scanning, unlike onBackPressed; onPause then stops the camera.
                navigateToGeopointsActivity()
            }
        })
    }

    /**
     * Handles exactly one decode per camera start. Every branch stops the camera, so another scan
     * needs another tap on the scan button.
     */
    override fun handleResult(rawResult: Result) {
        // pairing QR codes carry the "tr@ck" marker in their JSON
        if (rawResult.text.toString().contains("tr@ck") && rawResult.text != null) {
            try {
                // Gson reports malformed JSON as JsonSyntaxException, a subclass of
                // JsonParseException, so the catch below shows the unrecognized-code dialog.
                val pairAutomotorByQrPayload = Gson().fromJson(rawResult.text, PairAutomotorQrModel::class.java)
                plateTextView.text = pairAutomotorByQrPayload.plate
            } catch (e: JsonParseException) {
                showDialogMessage(resources.getString(R.string.unrecognized_qr_code_message))
            }
            stopScannerCamera()
        } else {
            showDialogMessage(resources.getString(R.string.unrecognized_qr_code_message))
            stopScannerCamera()
        }
    }

    /**
     * Disabling comes first so onBackPressed no longer sees an active scan. The method also runs
     * from onPause when the camera never started.
     */
    private fun stopScannerCamera() {
        val scannerView = findViewById<ZXingScannerView>(R.id.scanner)
        scannerView.setEnabled(false)
        findViewById<ZXingScannerView>(R.id.scanner).stopCamera()
        findViewById<ZXingScannerView>(R.id.scanner).stopCameraPreview()
        findViewById<ZXingScannerView>(R.id.scanner).removeAllViews()
    }

    /**
     * Doesn't call super: a first back press during a scan only stops the camera, and a second one
     * navigates away.
     */
    override fun onBackPressed() {
        val scannerView = findViewById<ZXingScannerView>(R.id.scanner)
        if (scannerView.isEnabled) {
            stopScannerCamera()
        } else {
            navigateToGeopointsActivity()
        }
    }

    fun navigateToGeopointsActivity() {
        val intent = Intent(this, GeopointsActivity::class.java)
        startActivity(intent)
        // Finishing removes this screen from the back stack, so back from Geopoints does not
        // return here.
        finish()
    }

    /**
     * Not cancelable, so only OK closes it. OK only dismisses the dialog, and the user stays on
     * this screen.
     */
    fun showDialogMessage(feedBackMessage: String) {
        var dialogBuilder = AlertDialog.Builder(this)
        dialogBuilder
                .setMessage(feedBackMessage)
                .setTitle(R.string.message)
                .setCancelable(false)
                .setNegativeButton(R.string.ok) { dialog, id ->
                    dialog.dismiss()
                }

        var dialog = dialogBuilder.create()
        dialog.show()
    }

    override fun showProgress() {
        progress.visibility = View.VISIBLE
    }

    override fun hideProgress() {
        progress.visibility = View.INVISIBLE
    }

    /**
     * Only the not-available message stays on this screen, with the plate passed to MessageFormat
     * as argument {0}. Every other message uses a framework dialog whose OK navigates to
     * Geopoints. Dismissing that dialog with back, which it allows by default, does not navigate.
     */
    override fun showMessage(message: Int, extraMessage: String?) {
        if (message == R.string.vehicle_not_available_to_client) {
            val messageWithPlate = MessageFormat.format(resources.getString(message), extraMessage)
            showDialogMessage(messageWithPlate)
        } else {
            val builder = android.app.AlertDialog.Builder(this)
            builder.setMessage(message)
                    .setPositiveButton(R.string.ok) { dialog, id ->
                        dialog.dismiss()
                        navigateToGeopointsActivity()
                    }
            builder.create().show()
        }
    }
}
