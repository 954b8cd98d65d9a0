/*
 * Runs SplashActivity after the first run and checks which screen it starts. route() sets the
 * installation reply, starts the splash and returns the next started intent. Each test builds the
 * stored state step by step in AppStateManager before calling it. setUp resets the app before
 * every test and sets the first-version flag to true, so every route starts from the same point.
 */
package com.lw.pls.smartphonelocator.ui.splash

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import com.lw.pls.smartphonelocator.TestServer
import com.lw.pls.smartphonelocator.core.AppStateManager
import com.lw.pls.smartphonelocator.ui.activation.CountriesActivity
import com.lw.pls.smartphonelocator.ui.activation.DeviceNotProvisionedFeedbackActivity
import com.lw.pls.smartphonelocator.ui.activation.GPSPermissionRequestFeedbackActivity
import com.lw.pls.smartphonelocator.ui.activation.TermsOfUseActivity
import com.lw.pls.smartphonelocator.ui.activation.ValidateActivationCodeActivity
import com.lw.pls.smartphonelocator.ui.activation.assertScreen
import com.lw.pls.smartphonelocator.ui.activation.freshApp
import com.lw.pls.smartphonelocator.ui.activation.nextScreen
import com.lw.pls.smartphonelocator.ui.activation.paths
import com.lw.pls.smartphonelocator.ui.geopoints.GeopointsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Later starts (the first-run case is SplashTest's): the route follows the stored state and the installation. */
@RunWith(RobolectricTestRunner::class)
class SplashRoutingTest {
    companion object {
        @BeforeClass @JvmStatic
        fun server() = TestServer.start()
    }

    private val phone = "+5491112345678"
    /**
     * The installation reply of an active device, carrying the phone number used in the device
     * lookup path.
     */
    private val active = """{"active":true,"phoneNumber":"$phone"}"""

    @Before
    fun setUp() {
        freshApp()
        AppStateManager.setFirstVersionVulnerabilities(true)
    }

    /**
     * The installation JSON must be set before the splash is built, because the splash reads it
     * while starting.
     */
    private fun route(installation: String): Intent {
        TestServer.installation = installation
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        return nextScreen()
    }

    @Test
    fun setUpDeviceGetsATokenThenGoesToGeopointsThroughTheDeviceLookup() {
        AppStateManager.saveAcceptedTermsOfUse(true)
        AppStateManager.savePermissionBackground(true)
        // Gives a token to ask for; the test then checks that it is sent on the device lookup.
        TestServer.answer("POST /auth/token", 200, """{"accessToken":"t1"}""")
        TestServer.answer("GET /smartphone-locators/$phone", 200, """{"imei":"359"}""")
        assertScreen(GeopointsActivity::class.java, route(active))
        // The splash started no screen beyond the one route returned.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
        assertEquals("359", AppStateManager.getImei())
        // The lookup sends the new token as "bearer t1".
        assertEquals("bearer t1", TestServer.requests.last { it.path == "/smartphone-locators/$phone" }.getHeader("Authorization"))
    }

    @Test
    fun inactiveInstallationRestartsActivation() {
        AppStateManager.saveToken("t0")
        // An inactive installation restarts activation even with a stored token, and no token is
        // requested.
        assertScreen(CountriesActivity::class.java, route("""{"active":false}"""))
        assertEquals(emptyList<String>(), paths("POST /auth"))
    }

    @Test
    fun eachMissingStepIsTheNextScreen() {
        AppStateManager.saveToken("t0")
        // Steps are checked in order: terms first, then the background GPS permission, then
        // whether the device is provisioned.
        assertScreen(TermsOfUseActivity::class.java, route(active))
        AppStateManager.saveAcceptedTermsOfUse(true)
        assertScreen(GPSPermissionRequestFeedbackActivity::class.java, route(active))
        AppStateManager.savePermissionBackground(true)
        // A 404 from the device lookup means the device is not provisioned.
        TestServer.answer("GET /smartphone-locators/$phone", 404)
        assertScreen(DeviceNotProvisionedFeedbackActivity::class.java, route(active))

        // Offline, the stored state and the last known installation decide.
        AppStateManager.saveImei("359")
        // An IMEI and a client id are stored, so the stored state alone can lead to geopoints.
        AppStateManager.saveClientId("c1")
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // A null active network means the app is offline.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        assertScreen(GeopointsActivity::class.java, route(active))
        // A pending help request goes back to the code.
        AppStateManager.saveRequestedHelpActivationCode(true)
        assertScreen(ValidateActivationCodeActivity::class.java, route(active))
    }
}
