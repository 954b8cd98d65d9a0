/*
 * Routes app startup to its first screen. onCreate hands the application context to
 * SplashPresenter, which loads the Remote Config values and then calls back through
 * SplashPresenter.View. Each navigate callback starts one activity and finishes the splash, so the
 * splash never stays on the back stack. Only the activation-code path first stops the
 * GpsDataPayloadsCollector and MainPublisher services, then opens CountriesActivity. onDestroy
 * passes the teardown on to the presenter.
 */
package com.lw.pls.smartphonelocator.ui.splash

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.lw.pls.smartphonelocator.bakground.GpsDataPayloadsCollector
import com.lw.pls.smartphonelocator.bakground.MainPublisher
import com.lw.pls.smartphonelocator.ui.activation.CountriesActivity
import com.lw.pls.smartphonelocator.ui.activation.DeviceNotProvisionedFeedbackActivity
import com.lw.pls.smartphonelocator.ui.activation.GPSPermissionRequestFeedbackActivity
import com.lw.pls.smartphonelocator.ui.activation.TermsOfUseActivity
import com.lw.pls.smartphonelocator.ui.activation.ValidateActivationCodeActivity
import com.lw.pls.smartphonelocator.ui.geopoints.GeopointsActivity

/**
 * Sets no layout. The presenter reads values from Remote Config, then calls one of the navigate
 * methods below to choose the first screen.
 */
class SplashActivity : AppCompatActivity(), SplashPresenter.View{

    /**
     * Created when the activity is constructed, with this activity as its View, so the presenter
     * exists before onCreate calls it.
     */
    private val presenter = SplashPresenter(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        presenter.getValuesFromRemoteConfig(applicationContext)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Every navigate method ends in finish(), so this runs once a destination has been chosen.
        presenter.destroy()
    }

    override fun navigateToRequestActivationCodeActivity() {
        //Let's stop background payload collecting services
        stopService(Intent(this, GpsDataPayloadsCollector::class.java))
        // stopService is harmless when the service is not running; it just returns false.
        stopService(Intent(this, MainPublisher::class.java))

        // Unlike the other routes, this one must stop the background collection first, and only
        // then can the activation flow start.
        startActivity(Intent(this, CountriesActivity::class.java))
        finish()
    }

    override fun navigateToGeopointsActivity() {
        startActivity(Intent(this, GeopointsActivity::class.java))
        finish()
    }

    override fun navigateToDeviceNotProvisionedFeedbackActivity() {
        startActivity(Intent(this, DeviceNotProvisionedFeedbackActivity::class.java))
        finish()
    }

    override fun navigateToValidateActivationCodeActivity() {
        startActivity(Intent(this, ValidateActivationCodeActivity::class.java))
        finish()
    }

    override fun navigateToTermsOfUse() {
        startActivity(Intent(this, TermsOfUseActivity::class.java))
        finish()
    }

    override fun navigateToGPSPermissionRequestFeedbackActivity() {
        startActivity(Intent(this, GPSPermissionRequestFeedbackActivity::class.java))
        finish()
    }
}
