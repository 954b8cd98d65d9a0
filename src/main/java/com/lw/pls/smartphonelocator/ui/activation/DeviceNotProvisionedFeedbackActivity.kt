/*
 * Shows the not-provisioned feedback layout under the feedback title and adds no behaviour beyond
 * that.
 */
package com.lw.pls.smartphonelocator.ui.activation

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.lw.pls.smartphonelocator.R

class DeviceNotProvisionedFeedbackActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.device_not_provisioned_feedback_activity)
        setTitle(R.string.feedback_title)
    }
}
