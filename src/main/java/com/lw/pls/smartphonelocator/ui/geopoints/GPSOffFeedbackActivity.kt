/*
 * Shows a screen while the GPS provider is off and keeps Main.isGPSOffFeedbackVisible true for as
 * long as the activity lives. Its button opens the system location settings. A receiver for
 * provider changes checks the GPS provider each time one arrives. Once GPS is on, the receiver
 * unregisters itself, replaces the task with GeopointsActivity and finishes.
 */
package com.lw.pls.smartphonelocator.ui.geopoints

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.LocationManager
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.Button

import androidx.appcompat.app.AppCompatActivity

import com.lw.pls.smartphonelocator.Main
import com.lw.pls.smartphonelocator.R

class GPSOffFeedbackActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gpsoff_feedback)
        // Other code can read this flag while the screen exists; onDestroy resets it to false.
        Main.isGPSOffFeedbackVisible = true
        // This broadcast fires for a change to any location provider, so the receiver checks the
        // GPS provider itself before acting.
        registerReceiver(gpsEnabledCastReceiver, IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION))
        findViewById<Button>(R.id.activate_button).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                this@GPSOffFeedbackActivity.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
            }

        })
    }

    private val gpsEnabledCastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (this@GPSOffFeedbackActivity.isGPSProviderActive) {
                navigateToGeopointsActivity()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        Main.isGPSOffFeedbackVisible = false
        try {
            // Navigation may already have unregistered the receiver; the resulting exception is
            // caught and printed.
            unregisterReceiver(gpsEnabledCastReceiver)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    val isGPSProviderActive: Boolean
        get() {
            val locationManager = this.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        }

    private fun navigateToGeopointsActivity() {
        unregisterReceiver(gpsEnabledCastReceiver)
        val intent = Intent(this, GeopointsActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
        finish()
    }
}
