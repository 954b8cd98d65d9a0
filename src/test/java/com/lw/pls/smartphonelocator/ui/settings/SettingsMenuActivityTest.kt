/*
 * Checks the two settings menu options under Robolectric. The permissions option starts the system
 * app-details screen for this package. The linked-vehicle option opens PairAutomorSettingsActivity
 * and finishes the menu.
 */
package com.lw.pls.smartphonelocator.ui.settings

import android.provider.Settings
import android.view.View
import com.lw.pls.smartphonelocator.R
import com.lw.pls.smartphonelocator.TestServer
import com.lw.pls.smartphonelocator.ui.geopoints.Fleet
import com.lw.pls.smartphonelocator.ui.pairAutomotor.PairAutomorSettingsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsMenuActivityTest {
    /**
     * Starts the shared TestServer once, before the class's tests.
     */
    companion object {
        @BeforeClass @JvmStatic
        fun server() = TestServer.start()
    }

    @Test
    fun optionsOpenAppPermissionSettingsAndTheLinkedVehicleScreen() {
        val menu = Robolectric.buildActivity(SettingsMenuActivity::class.java).setup().get()

        menu.findViewById<View>(R.id.permissions_menu_option_linear_layout).performClick()
        val permissions = shadowOf(menu).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, permissions.action)
        // The data URI is "package:" followed by the application id, so the settings screen shows
        // this app.
        assertEquals("package:com.lw.pls.smartphonelocator", permissions.dataString)

        menu.findViewById<View>(R.id.link_vehicle_menu_option_linear_layout).performClick()
        assertEquals(PairAutomorSettingsActivity::class.java.name, Fleet.started(menu))
        // The menu finishes itself, so back does not return to it.
        assertTrue(menu.isFinishing)
    }
}
