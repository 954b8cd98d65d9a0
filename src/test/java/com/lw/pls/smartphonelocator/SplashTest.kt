/*
 * Robolectric tests of where SplashActivity routes, run against TestServer. On a fresh app, the
 * splash opens the countries screen. For a device with stored setup state, it still opens the
 * geopoints screen when each server call is refused or cut off, and also when the device is
 * offline with Remote Config failing. The server starts once for the class.
 */
package com.lw.pls.smartphonelocator

import android.content.Context
import android.net.ConnectivityManager
import android.os.Looper
import com.lw.pls.smartphonelocator.core.AppStateManager
import com.lw.pls.smartphonelocator.ui.activation.CountriesActivity
import com.lw.pls.smartphonelocator.ui.activation.assertScreen
import com.lw.pls.smartphonelocator.ui.activation.freshApp
import com.lw.pls.smartphonelocator.ui.activation.nextScreen
import com.lw.pls.smartphonelocator.ui.geopoints.GeopointsActivity
import com.lw.pls.smartphonelocator.ui.splash.SplashActivity
import com.parse.ParseInstallation
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.SocketPolicy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SplashTest {
    companion object {
        @BeforeClass @JvmStatic
        fun server() = TestServer.start()
    }

    @Test
    fun appStartsAndFirstRunGoesToCountries() {
        assertTrue(RuntimeEnvironment.getApplication() is Main)
        // Clears earlier answers and stores a fresh key and IV, so this test starts with no
        // leftovers.
        TestServer.reset()
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        // Runs the work the splash posted, so the activity it starts is recorded before the check.
        shadowOf(Looper.getMainLooper()).idle()
        val next = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(CountriesActivity::class.java.name, next.component!!.className)
    }

    /** A set-up device starts again while the server or the network fails: the stored state decides. */
    @Test
    fun laterStartFallsBackToTheStoredStateWhenVerificationFails() {
        freshApp()
        // The stored state of a device that finished setup; each route below must be decided from
        // this state alone.
        AppStateManager.setFirstVersionVulnerabilities(true)
        AppStateManager.saveImei("359")
        AppStateManager.saveClientId("c1")
        AppStateManager.saveAcceptedTermsOfUse(true)
        AppStateManager.savePermissionBackground(true)
        ParseInstallation.getCurrentInstallation().put("active", true)
        TestServer.installation = """{"active":true,"phoneNumber":"+5491112345678"}"""
        // This answer drops the connection after reading the request, so the client sees a network
        // failure rather than an HTTP status.
        val cut = MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST)
        // Each call builds a new splash over the same stored state and returns the screen it
        // opened.
        val route = { Robolectric.buildActivity(SplashActivity::class.java).setup(); nextScreen() }

        // The token refused, then cut off.
        TestServer.answer("POST /auth/token", 401)
        assertScreen(GeopointsActivity::class.java, route())
        // Replacing the value under the same key keeps the entry's place in the map, which is
        // matched by prefix in insertion order.
        TestServer.answers["POST /auth/token"] = cut
        assertScreen(GeopointsActivity::class.java, route())
        // With a token: the device lookup failing, then cut off, then the installation fetch refused.
        AppStateManager.saveToken("t0")
        TestServer.answer("GET /smartphone-locators/", 500)
        assertScreen(GeopointsActivity::class.java, route())
        TestServer.answers["GET /smartphone-locators/"] = cut
        assertScreen(GeopointsActivity::class.java, route())
        TestServer.answer("GET /parse/classes/_Installation", 400, """{"code":119,"error":"Permission denied"}""")
        assertScreen(GeopointsActivity::class.java, route())

        // Offline, with the Remote Config fetch failing.
        val config = System.getProperty("remoteconfig.file")
        // Pointing at a file that does not exist makes the Remote Config fetch fail; the finally
        // block restores the path for later tests.
        System.setProperty("remoteconfig.file", config + ".missing")
        try {
            val connectivity = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // No active network makes the device look offline.
            shadowOf(connectivity).setActiveNetworkInfo(null)
            assertScreen(GeopointsActivity::class.java, route())
        } finally {
            System.setProperty("remoteconfig.file", config)
        }
    }
}
