/*
 * Checks that WatchDogBroadcast sends its intents only to this application. The test registers a
 * receiver for three actions, sends one broadcast with a GpsDataPayload, one with a string and one
 * with no value, then runs the main looper so the deliveries happen. It asserts the order of
 * arrival, the package set on each intent, and the "value" extras.
 */
package com.lw.pls.smartphonelocator.watchdog

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import com.google.gson.Gson
import com.lw.pls.smartphonelocator.Main
import com.lw.pls.smartphonelocator.core.AppTestBase
import com.lw.pls.smartphonelocator.core.BroadcastActions
import com.lw.pls.smartphonelocator.services.devices.GpsDataPayload
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class WatchDogBroadcastTest : AppTestBase() {

    @Test
    fun broadcastsReachOnlyThisAppsReceivers() {
        val app = RuntimeEnvironment.getApplication()
        val received = ArrayList<Intent>()
        // The buffer action comes from BroadcastActions, the other two from Main.
        val filter = IntentFilter(BroadcastActions.getGPS_BUFFER_MESSAGE()).apply { addAction(Main.GPS_FIX); addAction(Main.GPS_DISABLED) }
        app.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { received.add(intent) }
        }, filter)

        val fix = GpsDataPayload(lat = -33.45, lng = -70.66, speed = 12f, accuracyTag = "high")
        // The payload travels as JSON in the "value" extra; the string is sent as it is, and
        // GPS_DISABLED carries no value.
        WatchDogBroadcast().send(BroadcastActions.getGPS_BUFFER_MESSAGE(), fix)
        WatchDogBroadcast().send(Main.GPS_FIX, "ok")
        WatchDogBroadcast().send(Main.GPS_DISABLED)
        // Broadcasts are delivered on the main looper, so nothing is received until it runs.
        shadowOf(Looper.getMainLooper()).idle()

        // Only the buffer action has the package prefix; GPS_FIX and GPS_DISABLED are bare names.
        assertEquals(listOf("com.lw.pls.smartphonelocator.GPS_BUFFER_MESSAGE", "GPS_FIX", "GPS_DISABLED"), received.map { it.action })
        // Every intent names this app's package, which limits delivery to this app's receivers.
        assertEquals(listOf(app.packageName), received.map { it.`package` }.distinct())
        assertEquals(fix, Gson().fromJson(received[0].getStringExtra("value"), GpsDataPayload::class.java))
        assertEquals("ok", received[1].getStringExtra("value"))
    }
}
