/*
 * Lets the user enter the activation code sent to their phone number and ask for it again. Button
 * clicks pass the typed code, or the phone number from AppStateManager, to
 * ValidateActivationCodePresenter. The presenter calls back through the View methods to toggle
 * progress bars and buttons, show dialogs or move on to the terms of use. A shared attempts
 * counter and a 30-second Timer control resending: each resend disables the button until the
 * countdown ends, and the third press asks for help instead. The timer is kept in a field so
 * onDestroy can stop it.
 */
package com.lw.pls.smartphonelocator.ui.activation

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.firebase.analytics.FirebaseAnalytics
import com.lw.pls.smartphonelocator.R
import com.lw.pls.smartphonelocator.core.AppStateManager
import com.lw.pls.smartphonelocator.ui.extensions.onChange
import java.util.Timer
import java.util.TimerTask

class ValidateActivationCodeActivity : AppCompatActivity(), ValidateActivationCodePresenter.View {
    private val presenter = ValidateActivationCodePresenter(this)
    private lateinit var progress: ProgressBar
    private lateinit var requestHelpActivationCodeProgressBar: ProgressBar
    private lateinit var activationCodeEditText: EditText
    private lateinit var activateButton: Button
    lateinit var resendCodeButton: Button
    lateinit var timerTextView: TextView
    private lateinit var firebaseAnalytics: FirebaseAnalytics
    private lateinit var titleTextView: TextView
    /**
     * Counts presses of the resend button; the click handler and the countdown both read it to
     * decide when to switch to the help request.
     */
    var attempts = 0
    /**
     * Holds the latest countdown so onDestroy can cancel it; initTimer overwrites it on each
     * resend.
     */
    private var timer: Timer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.validate_activation_code_activity)
        initViews()
        firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        // Once help has been requested, no countdown starts when the screen opens.
        if (!AppStateManager.requestedHelpActivationCode()) {
            initTimer()
        }
    }

    private fun logCustomEvent() {
        val bundle = Bundle()
        bundle.putString("phoneNumber", AppStateManager.getPhoneNumber())

        firebaseAnalytics.logEvent("activation_code_resend", bundle)
    }

    private fun initViews() {
        requestHelpActivationCodeProgressBar = findViewById(R.id.request_help_activation_code_progress_bar)
        requestHelpActivationCodeProgressBar.visibility = View.INVISIBLE

        progress = findViewById(R.id.progress_bar)
        progress.visibility = View.INVISIBLE

        activationCodeEditText = findViewById(R.id.activation_code_edit_text)

        timerTextView = findViewById(R.id.timer_text_view)

        titleTextView = findViewById(R.id.title_text_view)
        // The title resource is a format pattern filled with the stored phone number.
        titleTextView.text = String.format(getString(R.string.tile_request_activation_code), AppStateManager.getPhoneNumber())

        activateButton = findViewById(R.id.activate_button)
        activateButton.setOnClickListener {
            presenter.validateActivationCode(activationCodeEditText.text.toString(), AppStateManager.getPhoneNumber())
        }

        resendCodeButton = findViewById(R.id.resend_code_button)
        resendCodeButton.setOnClickListener {
            // Example: presses 1 and 2 resend the code and restart the countdown. Press 3 requests
            // help and does not disable the button, so press 4 raises the count to 4 and resends
            // again.
            attempts++
            if (attempts == 3) {
                presenter.requestHelpActivation(AppStateManager.getPhoneNumber())
            } else {
                it.isEnabled = false
                presenter.resendActivationCode(AppStateManager.getPhoneNumber())
                initTimer()
            }
            // The analytics event is logged on every press, whether it resent the code or asked
            // for help.
            logCustomEvent()
        }

        // Runs on every text change, so removing a character disables the activate button again.
        activationCodeEditText.onChange { code ->
            activateButton.isEnabled = code.allowedLength()
        }
    }

    // Counts down 30 seconds once per second, then re-enables the resend button
    private fun initTimer() {
        var count = 30
        val timer = Timer()
        this.timer = timer
        // Fires immediately and then every 1000 ms on the Timer's background thread, so each tick
        // posts its view updates to the UI thread.
        timer.schedule(object : TimerTask() {
            override fun run() {
                runOnUiThread {
                    // At zero the timer is cancelled and the button re-enabled. After two presses
                    // the label changes to the help request that the third press triggers. The
                    // zero is still shown before the count drops.
                    if (count == 0) {
                        timer.cancel()
                        resendCodeButton.isEnabled = true
                        if (attempts == 2) {
                            resendCodeButton.text = getText(R.string.request_help_activation_code)
                        }
                    }
                    timerTextView.text = count.toString()
                    Log.i("vvvvv", count.toString())
                    count--
                }
            }
        }, 0, 1000)
    }

    override fun disableResendCodeButton() {
        resendCodeButton.setTextColor(ContextCompat.getColor(this, R.color.primaryButtonPressed))
        resendCodeButton.isEnabled = false
    }

    override fun enableResendCodeButton() {
        resendCodeButton.setTextColor(ContextCompat.getColor(this, R.color.primaryButtonShape))
        resendCodeButton.isEnabled = true
    }

    override fun showRequestHelpActivationCodeProgressBar() {
        requestHelpActivationCodeProgressBar.visibility = View.VISIBLE
    }

    override fun hideRequestHelpActivationCodeProgressBar() {
        requestHelpActivationCodeProgressBar.visibility = View.GONE
    }

    override fun showProgress() {
        progress.visibility = View.VISIBLE
    }

    override fun hideProgress() {
        progress.visibility = View.GONE
    }

    override fun showMessage(message: Int) {
        val builder = AlertDialog.Builder(this)
        builder.setMessage(message)
                .setPositiveButton(getString(R.string.ok)) { _, _ ->
                    // OK button
                }

        val dialog = builder.create()
        dialog.show()
    }

    override fun showHelpRequestCodeActivationMessage() {
        val builder = AlertDialog.Builder(this)
        builder.setMessage(R.string.help_activation_code_message)
            .setPositiveButton(getString(R.string.ok)) { _, _ ->
                // OK button
            }

        val dialog = builder.create()
        dialog.show()
    }

    override fun navigateToTermsOfUseActivity() {
        val intent = Intent(this, TermsOfUseActivity::class.java)
        // NEW_TASK together with CLEAR_TASK empties the back stack, and finish() closes this
        // screen, so Back cannot return to code entry.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        startActivity(intent)
        finish()
    }

    override fun enableActivationButton() {
        activateButton.isEnabled = true
    }

    override fun disableActivationButton() {
        activateButton.isEnabled = false
    }

    // Activation codes are exactly 4 characters long
    private fun String.allowedLength(): Boolean {
        return this.length == 4
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling stops further ticks from posting updates to the views of a destroyed
        // activity.
        timer?.cancel()
        presenter.destroy()
    }
}
