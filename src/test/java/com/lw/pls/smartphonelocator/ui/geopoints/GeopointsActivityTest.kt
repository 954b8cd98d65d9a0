/*
 * Holds Fleet, the shared setup for the ui tests, and the tests of GeopointsActivity, the list of
 * nearest geopoints. Fleet.device resets TestServer and writes its url and a full set of device
 * ids to AppStateManager. It also sets the location permission and GPS provider and stores a last
 * location with or without a fix. The other helpers answer and inspect server requests, run the
 * main looper, read started activities, dialogs and the feedback sheet, and drain the message
 * queue. The tests open the list, wait with until for rows or requests, and check paging, the
 * client id refresh, redirects when location is missing, and the check-in, SOS and menu actions.
 */
package com.lw.pls.smartphonelocator.ui.geopoints

import android.Manifest
import android.app.Activity
import android.content.Context
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.lw.pls.smartphonelocator.R
import com.lw.pls.smartphonelocator.TestServer
import com.lw.pls.smartphonelocator.bakground.GpsDataPayloadsCollector
import com.lw.pls.smartphonelocator.bakground.MainPublisher
import com.lw.pls.smartphonelocator.bakground.MovementDetector
import com.lw.pls.smartphonelocator.core.AppStateManager
import com.lw.pls.smartphonelocator.core.MessageTypeEnum
import com.lw.pls.smartphonelocator.persistence.queue.QueuingSystemRepository
import com.lw.pls.smartphonelocator.services.devices.GpsDataPayload
import com.lw.pls.smartphonelocator.ui.activation.GPSPermissionRequestFeedbackActivity
import com.lw.pls.smartphonelocator.ui.activation.until
import com.lw.pls.smartphonelocator.ui.pairAutomotor.PairAutomotorByTripActivity
import com.lw.pls.smartphonelocator.ui.setgeofencelocation.SetGeopointLocationActivity
import com.lw.pls.smartphonelocator.ui.settings.SettingsMenuActivity
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.SocketPolicy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** Shared by the ui tests: a registered device talking to the fleet API on TestServer. */
object Fleet {
    /**
     * Robolectric creates a new application for each test, so the getter fetches it on every
     * access instead of caching it.
     */
    val app get() = RuntimeEnvironment.getApplication()

    /**
     * The defaults give a device with permission, GPS on and a fix; each flag turns one of these
     * off for the redirect tests.
     */
    fun device(permission: Boolean = true, gpsOn: Boolean = true, fix: Boolean = true) {
        TestServer.reset()
        // The api url is the mock server's root, so the app's client calls go to TestServer.
        AppStateManager.saveApiUrl(TestServer.server.url("/").toString())
        AppStateManager.saveApiToken("AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=")
        AppStateManager.saveToken("tok")
        AppStateManager.saveImei("imei1")
        AppStateManager.saveClientId("c1")
        AppStateManager.saveDeviceId("d1")
        AppStateManager.saveClientSubdomain("sub")
        if (permission) shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        else shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        gps(gpsOn)
        // fix=false stores a generation time of 0, which the redirect test expects to lead to the
        // no-fix screen; otherwise the fix is at -33.45, -70.66, the coordinates the list queries
        // carry.
        AppStateManager.saveLastKnownLocation(GpsDataPayload(generatedTimeAsEpoch = if (fix) 1_700_000_000L else 0L,
                lat = -33.45, lng = -70.66, accuracyTag = "high", provider = "gps"))
    }

    /**
     * Switches the GPS provider on the shadow LocationManager, so the app sees GPS as on or off.
     */
    fun gps(on: Boolean) = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
            .setProviderEnabled(LocationManager.GPS_PROVIDER, on)

    /** A page of geopoints g<first>.. at the given distances, out of [total]. */
    fun geopoints(total: Int, first: Int, vararg meters: Double) = "{\"total\":$total,\"items\":[" +
            meters.mapIndexed { i, m -> "{\"id\":\"g${first + i}\",\"name\":\"P${first + i}\",\"centroidLat\":-33.4," +
                    "\"centroidLng\":-70.6,\"address\":\"A${first + i}\",\"relativeDistance\":$m}" }.joinToString(",") + "]}"

    /**
     * Matches on "METHOD path" by prefix, so a prefix without a query counts every page of the
     * same list.
     */
    fun requests(prefix: String) = TestServer.requests.filter { "${it.method} ${it.path}".startsWith(prefix) }

    /**
     * Runs the main-looper tasks that fall due in the next 20 ms of fake time.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))

    /** Gives a request that should not be made the time to arrive. */
    fun settle() { Thread.sleep(300); idle() }

    /**
     * Consumes the next started intent from the given activity. If that is null or no activity is
     * given, it falls back to the application, and returns null when neither has one.
     */
    fun started(from: Activity? = null) = (from?.let { shadowOf(it).nextStartedActivity } ?: shadowOf(app).nextStartedActivity)
            ?.component?.className

    /**
     * Null when no dialog has been shown or the dialog has no message view.
     */
    fun dialogText() = ShadowDialog.getLatestDialog()?.findViewById<TextView>(android.R.id.message)?.text?.toString()

    /** Runs [action], waits for the dialog it brings up, and returns its text. */
    fun dialogAfter(action: () -> Unit): String? {
        // The earlier dialog is remembered so that one already on screen is not taken for the new
        // one.
        val before = ShadowDialog.getLatestDialog()
        action()
        until { ShadowDialog.getLatestDialog().let { it !== before && it.isShowing } }
        return dialogText()
    }

    /**
     * Runs the looper so the sheet gets added, then returns its title. The cast fails if no sheet
     * with that tag is present.
     */
    fun feedbackTitle(activity: AppCompatActivity): String {
        idle()
        val sheet = activity.supportFragmentManager.findFragmentByTag("BroadcastFeedbackDialogFragment") as BroadcastFeedbackDialogFragment
        // Cancelling the timer stops the sheet from closing itself, which the last test shows
        // happens after about three seconds.
        sheet.feedbackTimer.cancel()
        return sheet.requireView().findViewById<TextView>(R.id.feedback_title_text_view).text.toString()
    }

    /**
     * Receives until the repository returns null, so the queue is emptied and messages come back
     * in receive order.
     */
    fun queued() = generateSequence { QueuingSystemRepository.receive() }.toList()
}

@RunWith(RobolectricTestRunner::class)
class GeopointsActivityTest {
    companion object {
        @BeforeClass @JvmStatic
        fun server() = TestServer.start()
    }

    /**
     * Method and path prefix of the list call. It serves both as a TestServer.answer key and as a
     * Fleet.requests prefix.
     */
    private val list = "GET /clients/c1/geopoints-ordered-by-proximity"

    /**
     * Waits until at least one row is loaded before returning.
     */
    private fun open(): GeopointsActivity {
        val activity = Robolectric.buildActivity(GeopointsActivity::class.java).setup().get()
        until { rows(activity).adapter?.itemCount ?: 0 > 0 }
        return activity
    }

    private fun rows(activity: GeopointsActivity) = activity.findViewById<RecyclerView>(R.id.geopoints_recycler_view)

    /**
     * Scrolls first, since RecyclerView only has holders for positions that are laid out.
     */
    private fun row(activity: GeopointsActivity, position: Int): View {
        rows(activity).scrollToPosition(position)
        idle()
        return rows(activity).findViewHolderForAdapterPosition(position)!!.itemView
    }

    /**
     * Opens the bottom menu, then clicks the chosen button inside the BottomMenu fragment; each
     * idle lets the pending fragment work run.
     */
    private fun menu(activity: GeopointsActivity, button: Int) {
        activity.findViewById<View>(R.id.geopoints_menu_button).performClick()
        idle()
        (activity.supportFragmentManager.findFragmentByTag("BottomMenu") as BottomMenu).requireView().findViewById<View>(button).performClick()
        idle()
    }

    private fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()

    @Test
    fun listsNearestGeopointsAndLoadsTheNextPageAtTheEnd() {
        Fleet.device()
        // geopoints(12, 10, 1800.0, 2500.0) yields g10 and g11 at 1800 m and 2500 m out of 12;
        // this answer serves page 1 and the broader key serves page 0.
        TestServer.answer("$list?latitude=-33.45&longitude=-70.66&page=1&pageSize=10", 200, Fleet.geopoints(12, 10, 1800.0, 2500.0))
        TestServer.answer(list, 200, Fleet.geopoints(12, 0, 40.0, 120.0, 300.0, 400.0, 500.0, 600.0, 700.0, 800.0, 900.0, 1500.0))
        val activity = open()

        // Drains every started service; opening the list should start exactly these three.
        val started = generateSequence { shadowOf(Fleet.app).nextStartedService?.component?.className }.toSet()
        assertEquals(setOf(GpsDataPayloadsCollector::class.java.name, MainPublisher::class.java.name,
                MovementDetector::class.java.name), started)
        // The first request is page 0 with size 10, at the stored fix, with the * query.
        assertTrue(Fleet.requests(list)[0].path!!.endsWith("?latitude=-33.45&longitude=-70.66&page=0&pageSize=10&query=*"))
        assertEquals("P0", text(row(activity, 0), R.id.txtZoneName))
        assertEquals("A0", text(row(activity, 0), R.id.txtZoneAdress))
        // 40.0 is shown as 40.00m, while 1500.0 on row 9 is shown as 1.50km.
        assertEquals("40.00m", text(row(activity, 0), R.id.txtZoneDistance))
        // Before the list is scrolled to its end, only page 0 has been requested.
        Fleet.settle()
        assertEquals(1, Fleet.requests(list).size)
        assertEquals("1.50km", text(row(activity, 9), R.id.txtZoneDistance))

        // Reaching row 9, the last of page 0, loads page 1: 10 + 2 = 12 rows, which equals the
        // total.
        until { rows(activity).adapter!!.itemCount == 12 }
        assertEquals("P11", text(row(activity, 11), R.id.txtZoneName))
        Fleet.settle()
        // With 12 of 12 rows loaded, reaching the end asks for no third page.
        assertEquals(2, Fleet.requests(list).size)

        val swipe = activity.findViewById<SwipeRefreshLayout>(R.id.geopoints_swipe_refresh)
        // Invokes the layout's private listener the way a swipe would, since the test has no
        // gesture to send.
        fun refresh() {
            swipe.isRefreshing = true
            (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(swipe)
                    as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        }
        refresh()
        until { !swipe.isRefreshing }
        // A refresh requests page 0 again and replaces the list with its 10 rows.
        assertTrue(Fleet.requests(list)[2].path!!.contains("&page=0&"))
        assertEquals(10, rows(activity).adapter!!.itemCount)

        // A refresh that cannot reach the server also stops the spinner.
        TestServer.answers[list] = MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START)
        refresh()
        until { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.generic_error) }
        assertFalse(swipe.isRefreshing)
    }

    @Test
    fun clientIdConflictRefreshesTheIdAndReloadsPageZero() {
        Fleet.device()
        // The c1 list answers 409. The test expects the owner of imei1 to be looked up and the
        // list to be reloaded under the returned id.
        TestServer.answer(list, 409)
        TestServer.answer("GET /gps-units/imei1/owner", 200, "{\"id\":\"c2\"}")
        TestServer.answer("GET /clients/c2/", 200, Fleet.geopoints(1, 0, 10.0))
        val activity = open()

        // The new id is stored, and the reload asks for page 0 under it.
        assertEquals("c2", AppStateManager.getClientId())
        assertTrue(Fleet.requests("GET /clients/c2/")[0].path!!.contains("&page=0&"))
        assertEquals("P0", text(row(activity, 0), R.id.txtZoneName))
    }

    @Test
    fun resumeWithoutPermissionGpsOrFixGoesToItsFeedbackScreen() {
        // Each triple sets permission, GPS and fix for Fleet.device, with one of them false, and
        // is paired with the screen that case should open.
        listOf(Triple(false, true, true) to GPSPermissionRequestFeedbackActivity::class.java,
                Triple(true, false, true) to GPSOffFeedbackActivity::class.java,
                Triple(true, true, false) to GPSNoFixFeedbackActivity::class.java).forEach { (state, screen) ->
            Fleet.device(state.first, state.second, state.third)
            val activity = Robolectric.buildActivity(GeopointsActivity::class.java).setup().get()
            assertEquals(screen.name, Fleet.started(activity))
        }
        // None of the cases reaches the list request.
        assertTrue(TestServer.requests.none { it.path!!.startsWith("/clients/") })
    }

    @Test
    fun checkInWithin100MetersQueuesACheckinAndShowsTheSheet() {
        Fleet.device()
        // A geopoint at 100.9 m gets an enabled check-in button, while one at 101.0 m does not.
        TestServer.answer(list, 200, Fleet.geopoints(2, 0, 100.9, 101.0))
        val activity = open()

        assertFalse(row(activity, 1).findViewById<View>(R.id.btnCheckIn).isEnabled)
        assertTrue(row(activity, 0).findViewById<View>(R.id.btnCheckIn).isEnabled)
        row(activity, 0).findViewById<View>(R.id.btnCheckIn).performClick()

        val message = Fleet.queued().single()
        assertEquals(MessageTypeEnum.Checkin.value, message.messageType)
        assertTrue(message.jsonString!!.contains("\"geofenceId\":\"g0\""))
        assertEquals(activity.getString(R.string.check_in), Fleet.feedbackTitle(activity))
    }

    @Test
    fun sosFromTheBottomMenuQueuesAnSosAndShowsTheSheet() {
        Fleet.device()
        TestServer.answer(list, 200, Fleet.geopoints(1, 0, 10.0))
        val activity = open()

        menu(activity, R.id.btnSOS)

        val message = Fleet.queued().single()
        assertEquals(MessageTypeEnum.Sos.value, message.messageType)
        // The SOS payload carries the stored latitude.
        assertTrue(message.jsonString!!.contains("\"lat\":-33.45"))
        assertEquals(activity.getString(R.string.message_sos), Fleet.feedbackTitle(activity))
    }

    @Test
    fun bottomMenuActionsOpenTheirScreens() {
        Fleet.device()
        TestServer.answer(list, 200, Fleet.geopoints(1, 0, 10.0))
        val activity = open()

        // Each button is clicked in turn on the same activity; started() consumes each intent, so
        // every check sees only its own screen.
        mapOf(R.id.btnCreateBrand to SetGeopointLocationActivity::class.java, R.id.btnSettings to SettingsMenuActivity::class.java,
                R.id.btnScanQrCode to PairAutomotorByTripActivity::class.java).forEach { (button, screen) ->
            menu(activity, button)
            assertEquals(screen.name, Fleet.started(activity))
            // Only the trip screen replaces the main screen, which it starts again when it closes.
            assertEquals(screen == PairAutomotorByTripActivity::class.java, activity.isFinishing)
        }
    }

    @Test
    fun sheetClosesAfterThreeSecondsEvenWhileTheScreenIsStopped() {
        Fleet.device()
        TestServer.answer(list, 200, Fleet.geopoints(1, 0, 10.0))
        // Built through a controller, unlike open(), so the test can stop the screen and start it
        // again.
        val controller = Robolectric.buildActivity(GeopointsActivity::class.java).setup()
        val activity = controller.get()
        until { rows(activity).adapter?.itemCount ?: 0 > 0 }
        menu(activity, R.id.btnSOS)

        controller.pause().stop()
        // Sleeps in real time for longer than the sheet's three-second timer while the screen is
        // stopped.
        Thread.sleep(3500)
        idle()
        controller.start().resume()
        idle()
        // After the restart the sheet is gone, so its closing did not wait for the screen to come
        // back.
        assertNull(activity.supportFragmentManager.findFragmentByTag("BroadcastFeedbackDialogFragment"))
    }

    private fun idle() = Fleet.idle()
}
