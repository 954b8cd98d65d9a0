/*
 * Shows a settings menu with three actions. The vehicle option closes the menu and opens
 * PairAutomorSettingsActivity. The permissions option opens the system details page for this app's
 * package. The back icon behaves like the system back press.
 */
package com.lw.pls.smartphonelocator.ui.settings

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import com.lw.pls.smartphonelocator.R
import com.lw.pls.smartphonelocator.ui.pairAutomotor.PairAutomorSettingsActivity

class SettingsMenuActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings_options)
        initViews()
    }
    private fun initViews() {
        findViewById<LinearLayout>(R.id.link_vehicle_menu_option_linear_layout).setOnClickListener {
            // finish() only marks the activity for closing, so startActivity still runs. The menu
            // leaves the back stack, and backing out of the pairing screen skips it.
            finish()
            startActivity(Intent(this, PairAutomorSettingsActivity::class.java))
        }
        findViewById<LinearLayout>(R.id.permissions_menu_option_linear_layout).setOnClickListener {
            val intent = Intent().apply {
                action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                // A URI of the form package:<packageName> tells the system which app's details
                // page to show.
                data = Uri.fromParts("package", packageName, null)
            }
            startActivity(intent)
        }

        findViewById<ImageView>(R.id.back_button).setOnClickListener{
            navigateToGeopointsActivity()
        }
    }
    private fun navigateToGeopointsActivity() {
        onBackPressed()
    }
}
