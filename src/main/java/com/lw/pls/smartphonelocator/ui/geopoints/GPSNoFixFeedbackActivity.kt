/*
 * Shows a waiting screen while there is no GPS fix and listens for the Main.GPS_FIX broadcast.
 * When that broadcast arrives, it opens GeopointsActivity in a fresh task and finishes. The
 * receiver is registered in onCreate and unregistered either when navigating or in onDestroy.
 */
package com.lw.pls.smartphonelocator.ui.geopoints

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.lw.pls.smartphonelocator.Main
import com.lw.pls.smartphonelocator.R

class GPSNoFixFeedbackActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gpsno_fix_feedback)
        registerReceiver(gpsCastReceiver, IntentFilter(Main.GPS_FIX))
    }

    /**
     * Property initializers run during construction, so the receiver already exists when onCreate
     * registers it, even though it is declared later.
     */
    private val gpsCastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            if (intent?.action == Main.GPS_FIX) {
                navigateToGeopointsActivity()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        try {
            // After navigation the receiver is already unregistered, so this second call throws;
            // the catch keeps onDestroy from failing.
            unregisterReceiver(gpsCastReceiver)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    private fun navigateToGeopointsActivity() {
        unregisterReceiver(gpsCastReceiver)
        val intent = Intent(this, GeopointsActivity::class.java)
        // Clearing the task removes this screen from the back stack, so Back does not return to
        // it.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
        finish()
    }
}
