/*
 * Shows bundled terms of use from the app assets in a WebView and lets the user continue only
 * after ticking the acceptance checkbox. The checkbox state is then passed to TermsOfUsePresenter,
 * which calls back into one of the navigation methods or showMessageError. navigateToNextActivity
 * saves true for the background-permission flag. It then opens GeopointsActivity in a fresh task
 * when a linked vehicle id is stored, and otherwise opens PairAutomotorByDefaultActivity. The
 * progress hooks do nothing here.
 */
package com.lw.pls.smartphonelocator.ui.activation

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.lw.pls.smartphonelocator.R
import com.lw.pls.smartphonelocator.core.AppStateManager
import com.lw.pls.smartphonelocator.ui.geopoints.GeopointsActivity
import com.lw.pls.smartphonelocator.ui.pairAutomotor.PairAutomotorByDefaultActivity

class TermsOfUseActivity : AppCompatActivity(), TermsOfUsePresenter.View {

    private val presenter = TermsOfUsePresenter(this)
    private lateinit var nextButton: ImageButton
    private lateinit var termsOfUseWebCheckBox: CheckBox

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_terms_and_conditions)
        initViews()
    }

    private fun initViews() {
        findViewById<WebView>(R.id.terms_of_use_webview).loadUrl("file:///android_asset/termsofuse.html")

        termsOfUseWebCheckBox = findViewById(R.id.terms_of_use_checkBox)
        // nextButton is assigned below, before any click can fire, so the lateinit is set in time.
        // The button's starting visibility comes from the layout.
        termsOfUseWebCheckBox.setOnClickListener {
            if (termsOfUseWebCheckBox.isChecked)
                nextButton.visibility = View.VISIBLE
            else
                nextButton.visibility = View.GONE
        }

        nextButton = findViewById(R.id.done_button)
        nextButton.setOnClickListener {
            // The checkbox state is passed on, and the presenter decides which callback follows.
            presenter.acceptTermsOfUse(termsOfUseWebCheckBox.isChecked)
        }
    }

    override fun showProgress() {
    }

    override fun hideProgress() {
    }

    override fun navigateToGPSPermissionRequestFeedbackActivity() {
        val i = Intent(this, GPSPermissionRequestFeedbackActivity::class.java)
        // NEW_TASK with CLEAR_TASK drops the whole back stack, so back cannot return to this
        // screen or earlier ones.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        startActivity(i)
        finish()
    }

    override fun navigateToNextActivity() {
        AppStateManager.savePermissionBackground(true)
        if (AppStateManager.getLinkedVehicleId().isNotEmpty()) {
            val i = Intent(this, GeopointsActivity::class.java)
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
            startActivity(i)
            finish()
            return
        }
        val i = Intent(this, PairAutomotorByDefaultActivity::class.java)
        // Unlike the Geopoints path, no task flags are set, so finish removes only this screen and
        // earlier activities stay in the stack.
        i.putExtra("origin", localClassName)
        startActivity(i)
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the presenter's reference to this activity.
        presenter.destroy()
    }

    override fun showMessageError(message: Int) {
        // Uses the application context, so the toast is not tied to this activity's lifetime.
        Toast.makeText(applicationContext, getString(message), Toast.LENGTH_LONG).show()
    }
}
