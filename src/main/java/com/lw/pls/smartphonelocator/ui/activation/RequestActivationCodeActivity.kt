/*
 * Collects a phone number with a country-code prefix, asks the presenter to request an activation
 * code for it, and reflects the presenter's progress and result through the View callbacks. The
 * country code comes from the launching intent's "countryCode" extra, and tapping the country
 * layout opens CountriesActivity. The typed number is saved to AppStateManager on every edit and
 * restored on creation. The activate button is enabled only for numbers of at least eight
 * characters. On destroy the presenter's view reference is dropped, so network callbacks that
 * arrive later reach no finished activity.
 */
package com.lw.pls.smartphonelocator.ui.activation

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.google.firebase.analytics.FirebaseAnalytics
import com.lw.pls.smartphonelocator.R
import com.lw.pls.smartphonelocator.core.AppStateManager
import com.lw.pls.smartphonelocator.core.NetworkChangeReceiver
import com.lw.pls.smartphonelocator.ui.extensions.onChange
import java.text.MessageFormat

class RequestActivationCodeActivity : AppCompatActivity(), RequestActivationCodePresenter.View {

    /**
     * Built with the activity itself, so the presenter has its view from construction until
     * onDestroy releases it.
     */
    private val presenter = RequestActivationCodePresenter(this)
    private lateinit var activationButton: Button
    private lateinit var phoneNumberEditText: EditText
    private lateinit var progress: ProgressBar
    private lateinit var countryCodeTextView: TextView
    private lateinit var firebaseAnalytics: FirebaseAnalytics

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.request_activation_code_activity)
        firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        initViews()
    }

    override fun onResume() {
        super.onResume()
        // Recomputed on every resume so the button matches the current text; for example, a
        // restored 7-character number leaves it disabled.
        activationButton.isEnabled = allowedLength(phoneNumberEditText.text.toString())
    }

    override fun onStop() {
        super.onStop()
        // Clears the receiver's flag for this screen once it is no longer visible.
        NetworkChangeReceiver.setRequestActivationCodeActive(false)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Nulls the presenter's view, so its pending callbacks only touch stored state and no
        // longer update this screen.
        presenter.destroy()
    }

    /**
     * Country code and number go as separate event parameters under "activation_code_request",
     * after the "imei" user property is set from stored state.
     */
    private fun logCustomEvent(countryCode: String, phoneNumber: String) {
        val bundle = Bundle()
        bundle.putString("countryCode", countryCode)
        bundle.putString("phoneNumber", phoneNumber)
        firebaseAnalytics.setUserProperty("imei", AppStateManager.getImei())
        firebaseAnalytics.logEvent("activation_code_request", bundle)
    }

    private fun initViews() {
        progress = findViewById(R.id.progress_bar)
        progress.visibility = View.INVISIBLE

        phoneNumberEditText = findViewById(R.id.phone_number_edit_text)
        // Restores the last value written by the onChange listener below, so the input survives
        // leaving the screen.
        phoneNumberEditText.setText(AppStateManager.getNumber())
        countryCodeTextView = findViewById(R.id.country_code_text_view)

        // A missing or empty extra leaves the layout's default text in place.
        if (!intent.getStringExtra("countryCode").isNullOrEmpty())
            countryCodeTextView.setText(intent.getStringExtra("countryCode"))

        activationButton = findViewById(R.id.activate_button)
        activationButton.setOnClickListener {
            // Joins the two texts with no separator, e.g. "+52" and "5512345678" give
            // "+525512345678", which the presenter sends as-is.
            val countryAndPhone = MessageFormat.format(
                "{0}{1}",
                countryCodeTextView.text.toString(),
                phoneNumberEditText.text.toString()
            )
            presenter.requestActivationCode(countryAndPhone)
            // Logged right after the request is enqueued, whatever its outcome.
            logCustomEvent(countryCodeTextView.text.toString(), phoneNumberEditText.text.toString())
        }
        // Each edit both re-gates the button and persists the full text, so clearing the field
        // stores an empty number.
        phoneNumberEditText.onChange { s ->
            activationButton.isEnabled = allowedLength(s)
            AppStateManager.saveNumber(phoneNumberEditText.text.toString())
        }
        findViewById<View>(R.id.country_code_layout).setOnClickListener {
            val countriesIntent = Intent(this, CountriesActivity::class.java)
            // SINGLE_TOP reuses a CountriesActivity already on top instead of stacking a
            // duplicate.
            countriesIntent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            startActivity(countriesIntent)

        }

    }

    /**
     * Checks only a minimum length: 8 characters passes and 7 fails. There is no upper limit and
     * no check on content.
     */
    private fun allowedLength(s: String): Boolean {
        return s.length >= 8
    }

    override fun showProgress() {
        progress.visibility = View.VISIBLE
    }

    override fun hideProgress() {
        // Uses GONE, unlike the INVISIBLE set in initViews, so the bar stops taking layout space
        // after a request ends.
        progress.visibility = View.GONE
    }

    override fun enableActivationButton() {
        activationButton.isEnabled = true
    }

    override fun disableActivationButton() {
        activationButton.isEnabled = false
    }

    override fun navigateToValidateActivationCodeActivity() {
        startActivity(Intent(this, ValidateActivationCodeActivity::class.java))
        // Finishing removes this screen from the back stack once a code has been requested.
        finish()
    }

    override fun navigateToDeviceNotProvisionedFeedbackActivity() {
        // Unlike the validation path, this screen is not finished, so back returns here.
        startActivity(Intent(this, DeviceNotProvisionedFeedbackActivity::class.java))
    }

    override fun showMessage(stringId: Int) {
        AlertDialog.Builder(this).apply {
            setMessage(getString(stringId))
            // The empty handler means the button only dismisses the dialog.
            setNeutralButton(getString(R.string.ok)) { _, _ -> }
        }.create().show()
    }
}
