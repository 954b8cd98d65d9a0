package com.lw.pls.smartphonelocator

import android.os.Looper
import com.lw.pls.smartphonelocator.ui.activation.CountriesActivity
import com.lw.pls.smartphonelocator.ui.splash.SplashActivity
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
        TestServer.reset()
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        shadowOf(Looper.getMainLooper()).idle()
        val next = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(CountriesActivity::class.java.name, next.component!!.className)
    }
}
