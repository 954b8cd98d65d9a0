/*
 * Robolectric tests that drive the geopoint screens end to end: the detail screen, the location
 * picker with its request form, and the GPS-off screen opened from a broadcast. Each test first
 * calls Fleet.device(), which stores a registered device with a fix at -33.45, -70.66. It then
 * builds activities, clicks their views and checks the outgoing queue, the map, dialogs and
 * started intents. The companion starts TestServer once for the class. The @After hook moves the
 * process lifecycle to stopped so that each test starts in the background. Two tests replace the
 * platform Geocoder with a shadow that returns a fixed address or throws an IOException.
 */
package com.lw.pls.smartphonelocator.ui.geopoints

import android.content.DialogInterface
import android.content.Intent
import android.location.Address
import android.location.Geocoder
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwnerInitializer
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.lw.pls.smartphonelocator.Main
import com.lw.pls.smartphonelocator.R
import com.lw.pls.smartphonelocator.TestServer
import com.lw.pls.smartphonelocator.core.MessageTypeEnum
import com.lw.pls.smartphonelocator.services.clients.GeopointResponse
import com.lw.pls.smartphonelocator.ui.geopoints.Fleet.app
import com.lw.pls.smartphonelocator.ui.setgeofencelocation.SetGeopointLocationActivity
import com.lw.pls.smartphonelocator.ui.settings.SettingsMenuActivity
import com.parse.ParseInstallation
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import java.io.IOException
import java.time.Duration
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class GeopointScreensTest {
    companion object {
        /**
         * Starts the shared server once for the whole class; each test then resets it through
         * Fleet.device().
         */
        @BeforeClass @JvmStatic
        fun server() = TestServer.start()
    }

    @After
    fun background() {
        // The next test's Main must start with the app in the background, as after a process start.
        (ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry).handleLifecycleEvent(Lifecycle.Event.ON_STOP)
    }

    /**
     * Brings up a detail screen for geopoint g7, named Depot, at -33.44, -70.65, with the given
     * distance in meters, passed under the Geofence_detail extra.
     */
    private fun detail(meters: Double) = Robolectric.buildActivity(GeopointDetailActivity::class.java,
            Intent(app, GeopointDetailActivity::class.java).putExtra("Geofence_detail",
                    GeopointResponse("g7", "Depot", -33.44, -70.65, "Av 1", meters))).setup().get()

    private fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()

    @Test
    fun detailShowsTheGeopointWithItsMapMarker() {
        Fleet.device()
        // 1500 m shows as 1.50km and is outside check-in range, so the button is expected to be
        // disabled.
        val activity = detail(1500.0)
        // The map is read right after getMapAsync, on the assumption that the callback has already
        // run by then.
        var map: GoogleMap? = null
        (activity.supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).getMapAsync { map = it }

        val root = activity.window.decorView
        assertEquals(listOf("Depot", "Av 1", "1.50km"), listOf(R.id.zone_name, R.id.zone_adress, R.id.zone_distance).map { text(root, it) })
        assertFalse(activity.findViewById<View>(R.id.btnCeckIn).isEnabled)
        // Exactly one marker is expected, at the geopoint with the pushpin icon, with the camera
        // centred on it at zoom 16.
        val marker = map!!.markers.single()
        assertEquals(LatLng(-33.44, -70.65), marker.position)
        assertEquals(R.mipmap.pushpin, marker.icon!!.resourceId)
        assertEquals(LatLng(-33.44, -70.65), map!!.cameraPosition.target)
        assertEquals(16f, map!!.cameraPosition.zoom)
    }

    @Test
    fun checkInFromTheDetailQueuesACheckinAndShowsTheSheet() {
        Fleet.device()
        // 80 m is inside check-in range, so the button can be clicked.
        val activity = detail(80.0)

        activity.findViewById<View>(R.id.btnCeckIn).performClick()

        // Fleet.queued drains the whole queue, so single() also proves that the click queued
        // nothing else.
        val message = Fleet.queued().single()
        assertEquals(MessageTypeEnum.Checkin.value, message.messageType)
        assertTrue(message.jsonString!!.contains("\"geofenceId\":\"g7\""))
        assertEquals(activity.getString(R.string.check_in), Fleet.feedbackTitle(activity))
    }

    /** Stands in for the platform's geocoding service: every point is at "Av 2". */
    @Implements(Geocoder::class)
    class AddressGeocoder {
        /**
         * Returns one US-locale address whose first line is Av 2, whatever coordinates or
         * maxResults are passed.
         */
        @Implementation
        fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int) =
                listOf(Address(Locale.US).apply { setAddressLine(0, "Av 2") })
    }

    @Test @Config(shadows = [AddressGeocoder::class])
    fun requestNewGeopointAtTheMapCentreNeedsANameAndQueuesTheRequest() {
        Fleet.device()
        // The picker's centre is expected to be the stored fix, which reaches the form as lng
        // -70.66 in the extras.
        val picker = Robolectric.buildActivity(SetGeopointLocationActivity::class.java).setup().get()
        picker.findViewById<View>(R.id.btnGoRequestForm).performClick()
        val intent = shadowOf(picker).nextStartedActivity
        assertEquals(RequestCreateGeopointActivity::class.java.name, intent.component!!.className)
        assertEquals(-70.66, intent.getDoubleExtra("geopointLng", 0.0), 1e-9)
        // Moving on to the form closes the picker.
        assertTrue(picker.isFinishing)

        val form = Robolectric.buildActivity(RequestCreateGeopointActivity::class.java, intent).setup().get()
        val send = form.findViewById<View>(R.id.btnSendGeofenceRequest)
        // With an empty name, the label shows the field_obligatory text and no dialog opens.
        send.performClick()
        assertEquals(form.getString(R.string.field_obligatory), text(form.window.decorView, R.id.lblGeofenceName))
        assertNull(ShadowDialog.getLatestDialog())
        form.findViewById<EditText>(R.id.txtGeofenceName).setText("Depot")
        // With a name, sending opens an alert. The test presses its negative button, after which
        // the request is expected to be queued.
        send.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        Fleet.idle()

        val message = Fleet.queued().single()
        assertEquals(MessageTypeEnum.RequestCreationGeopoint.value, message.messageType)
        // The payload carries the client id from Fleet.device, the typed name, the shadow
        // geocoder's Av 2 and the picker centre.
        listOf("\"clientId\":\"c1\"", "\"name\":\"Depot\"", "\"address\":\"Av 2\"", "\"lat\":-33.45", "\"lng\":-70.66").forEach {
            assertTrue(it, message.jsonString!!.contains(it))
        }
        assertEquals(form.getString(R.string.mark), Fleet.feedbackTitle(form))
    }

    /** The platform's geocoding service while offline. */
    @Implements(Geocoder::class)
    class OfflineGeocoder {
        /**
         * Throws as the platform geocoder does when it cannot reach its service.
         */
        @Implementation
        fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> = throw IOException("grpc failed")
    }

    @Test @Config(shadows = [OfflineGeocoder::class])
    fun requestFormButtonWithoutGeocodingLeavesThePickerOpen() {
        Fleet.device()
        val picker = Robolectric.buildActivity(SetGeopointLocationActivity::class.java).setup().get()
        picker.findViewById<View>(R.id.btnGoRequestForm).performClick()
        // Without an address, no form is started and the picker stays open.
        assertNull(shadowOf(picker).nextStartedActivity)
        assertFalse(picker.isFinishing)
    }

    @Test
    fun gpsOffInTheForegroundOpensTheGpsOffScreenUntilGpsIsBack() {
        Fleet.device()
        // The current Parse installation is flagged active before any broadcast is sent.
        ParseInstallation.getCurrentInstallation().put("active", true)
        // Android creates the manifest's providers at process start; Robolectric does not.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer::class.java)
        // A started settings screen makes the process lifecycle count the app as being in the
        // foreground.
        val foreground = Robolectric.buildActivity(SettingsMenuActivity::class.java).setup()

        Fleet.gps(false)
        // With GPS off, the broadcast starts GPSOffFeedbackActivity from the application with
        // FLAG_ACTIVITY_CLEAR_TASK.
        app.sendBroadcast(Intent(Main.GPS_DISABLED))
        Fleet.idle()
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(GPSOffFeedbackActivity::class.java.name, intent.component!!.className)
        assertTrue(intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)

        // ProcessLifecycleOwner reports stopped only after a short delay, so the looper is
        // advanced one second before the next broadcast.
        foreground.pause().stop()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        app.sendBroadcast(Intent(Main.GPS_DISABLED))
        Fleet.idle()
        // In the background the broadcast opens nothing at once; the screen is started when the
        // app returns to the foreground.
        assertNull(Fleet.started())
        foreground.start()
        assertEquals(GPSOffFeedbackActivity::class.java.name, Fleet.started())

        // The GPS-off screen is built from the intent that the first broadcast started.
        val controller = Robolectric.buildActivity(GPSOffFeedbackActivity::class.java, intent).setup()
        val screen = controller.get()
        // While it shows, it is not opened a second time.
        app.sendBroadcast(Intent(Main.GPS_DISABLED))
        Fleet.idle()
        assertNull(Fleet.started())
        // Turning GPS back on makes the screen start GeopointsActivity and finish itself.
        Fleet.gps(true)
        Fleet.idle()
        assertEquals(GeopointsActivity::class.java.name, Fleet.started(screen))
        assertTrue(screen.isFinishing)
        // Destroying the controller ends the screen's lifecycle before the next test.
        controller.destroy()
    }
}
