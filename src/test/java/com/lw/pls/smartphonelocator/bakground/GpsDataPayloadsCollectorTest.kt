/*
 * Feeds simulated GPS fixes and detected-activity broadcasts to a running GpsDataPayloadsCollector
 * service, then checks what ends up on the persistent message queue and in AppStateManager. setUp
 * grants fine location, posts a sticky battery intent at level 80 of 100, and starts the service,
 * so the collector is ready before any fix arrives. drive delivers one fix a second, idling the
 * main looper after each one, and then moves the clock on by the transmit interval so the timed
 * send runs. queued drains the queue afterwards and decodes each message's JSON into a
 * GpsDataPayload.
 */
package com.lw.pls.smartphonelocator.bakground

import android.Manifest
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.BatteryManager
import android.os.Looper
import com.google.android.gms.location.DetectedActivity
import com.google.gson.Gson
import com.lw.pls.smartphonelocator.core.AppStateManager
import com.lw.pls.smartphonelocator.core.MessageTypeEnum
import com.lw.pls.smartphonelocator.core.Settings
import com.lw.pls.smartphonelocator.persistence.queue.QueuingSystemRepository
import com.lw.pls.smartphonelocator.services.devices.GpsDataPayload
import com.lw.pls.smartphonelocator.ui.geopoints.GPSNoFixFeedbackActivity
import com.lw.pls.smartphonelocator.ui.geopoints.GeopointsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class GpsDataPayloadsCollectorTest {

    private val app = RuntimeEnvironment.getApplication()
    private val locationManager get() = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    @Before
    fun setUp() {
        // Granted before the collector is built at the end of setUp, so the service starts with
        // fine location already allowed.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // The battery level is read from the sticky ACTION_BATTERY_CHANGED intent.
        @Suppress("DEPRECATION")
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100))
        // Created and started here, the service receives every fix and broadcast that a test
        // sends; start id 1, no flags.
        Robolectric.buildService(GpsDataPayloadsCollector::class.java).create().startCommand(0, 1)
    }


    // One fix a second, heading north-east from (-33.45, -70.66); speed in m/s, bearing in degrees.
    private fun drive(speeds: List<Float>, bearings: List<Float>) {
        speeds.indices.forEach { i ->
            val location = Location(LocationManager.GPS_PROVIDER)
            // These are milliseconds, 1000 apart, so fix 4 is at 1_700_000_004_000 ms, which the
            // collector reports as 1_700_000_004 seconds in generatedTimeAsEpoch.
            location.time = 1_700_000_000_000L + i * 1000L
            // Each fix moves 0.0001 degrees in latitude and longitude, so fix 1 sits at (-33.4499,
            // -70.6599), the point lastKnownLocationIsTheNewestFix expects.
            location.latitude = -33.45 + i * 0.0001
            location.longitude = -70.66 + i * 0.0001
            location.speed = speeds[i]
            location.bearing = bearings[i]
            location.accuracy = 5f
            shadowOf(locationManager).simulateLocation(location)
            // Runs the looper after each fix so the collector handles it before the next one is
            // simulated.
            shadowOf(Looper.getMainLooper()).idle()
        }
        // Moving the clock on by the transmit interval lets the collector's timed send run over
        // the fixes just delivered; tests read results only after this.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Settings.getGpsUnitTxInterval()))
    }

    /**
     * receive returns null on an empty queue, which ends the sequence, so this drains the queue
     * and pairs each message type with its decoded payload.
     */
    private fun queued(): List<Pair<Int?, GpsDataPayload>> =
            generateSequence { QueuingSystemRepository.receive() }
                    .map { it.messageType to Gson().fromJson(it.jsonString, GpsDataPayload::class.java) }
                    .toList()

    @Test
    fun straightDriveQueuesTheNewestPoint() {
        // Constant 15 m/s at bearing 45 gives neither a curve nor a harsh change, so exactly one
        // Gps message is expected, carrying fix 4 and wasCurving false.
        drive(List(5) { 15f }, List(5) { 45f })

        val messages = queued()
        assertEquals(listOf(MessageTypeEnum.Gps.value), messages.map { it.first })
        assertEquals(1_700_000_004L, messages[0].second.generatedTimeAsEpoch)
        assertEquals(false, messages[0].second.wasCurving)
    }

    @Test
    fun sharpSpeedRiseQueuesHarshAcceleration() {
        // Speed rises 5 m/s every second, 20 m/s over 4 s, well above 1.66 m/s², and the reported
        // point is the top of the rise at 20.
        drive(listOf(0f, 5f, 10f, 15f, 20f), List(5) { 45f })

        val messages = queued()
        val harsh = messages.filter { it.first == MessageTypeEnum.HarshAcceleration.value }
        assertEquals(1, harsh.size)
        assertEquals(20f, harsh[0].second.speed)
        assertTrue(messages.none { it.first == MessageTypeEnum.HarshBraking.value })
    }

    @Test
    fun lastKnownLocationIsTheNewestFix() {
        drive(listOf(10f, 12f), listOf(45f, 45f))

        val last = AppStateManager.getLastKnownLocation()
        assertEquals(-33.4499, last.lat, 1e-9)
        assertEquals(-70.6599, last.lng, 1e-9)
        assertEquals(12f, last.speed)
        assertEquals(1_700_000_001L, last.generatedTimeAsEpoch)
        // Level 80 of scale 100, taken from the sticky battery intent posted in setUp.
        assertEquals(80f, last.batteryPercentage)
    }

    @Test
    fun fixReachesWaitingNoFixScreen() {
        // The no-fix screen is up before any fix arrives, so it is already waiting when the first
        // one comes in.
        val activity = Robolectric.buildActivity(GPSNoFixFeedbackActivity::class.java).setup().get()

        drive(listOf(10f), listOf(45f))

        // The first fix makes the waiting screen open GeopointsActivity and finish itself.
        assertEquals(GeopointsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun inVehicleActivityQueuesOneIgnitionOn() {
        // The same IN_VEHICLE broadcast is sent twice, and only one IgnitionOn may be queued, so a
        // repeat while virtual ignition is already on adds nothing.
        val intent = Intent("com.lw.pls.smartphonelocator.LAST_DETECTED_ACTIVITY").putExtra("type", DetectedActivity.IN_VEHICLE)
        app.sendBroadcast(intent)
        app.sendBroadcast(intent)
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(listOf(MessageTypeEnum.IgnitionOn.value), queued().map { it.first })
        assertTrue(AppStateManager.isVehicleVirtualIgnitionOn())
    }
}
