/*
 * Drives the vehicle pairing screens under Robolectric against the shared TestServer. Each test
 * first calls Fleet.device() and registers the server's replies with TestServer.answer, and only
 * then clicks, because the screens send their requests as soon as they are clicked. The helpers
 * answerDialog, button and body click through dialogs and read the request bodies the server
 * recorded. The tests cover pairing by a plate search, skipping, pairing by a typed plate,
 * unlinking from settings, replies that arrive after a screen is gone, and the camera permission
 * and QR result on the trip screen.
 */
package com.lw.pls.smartphonelocator.ui.pairAutomotor

import android.Manifest
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import com.karumi.dexter.DexterActivity
import com.lw.pls.smartphonelocator.R
import com.lw.pls.smartphonelocator.TestServer
import com.lw.pls.smartphonelocator.core.AppStateManager
import com.lw.pls.smartphonelocator.ui.geopoints.Fleet
import com.lw.pls.smartphonelocator.ui.activation.until
import com.lw.pls.smartphonelocator.ui.geopoints.GeopointsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class PairingTest {
    /**
     * Starts the server once, before any test in the class; every test shares it.
     */
    companion object {
        @BeforeClass @JvmStatic
        fun server() = TestServer.start()
    }

    /**
     * The class name that Fleet.started is compared with, for each screen expected to lead to
     * geopoints.
     */
    private val geopoints = GeopointsActivity::class.java.name

    /** Clicks [button] of the newest dialog, then waits for the dialog the answer brings. */
    private fun answerDialog(button: Int, click: () -> Unit = { button(button) }): String = Fleet.dialogAfter(click)!!

    /**
     * Clicks button which on the most recent dialog, whether it is a framework or an AppCompat
     * AlertDialog; any other kind of Dialog matches neither branch and gets no click.
     */
    private fun button(which: Int) {
        when (val dialog: Dialog = ShadowDialog.getLatestDialog()) {
            is android.app.AlertDialog -> dialog.getButton(which).performClick()
            is androidx.appcompat.app.AlertDialog -> dialog.getButton(which).performClick()
        }
        // Runs pending work so the click's effects are done before the caller checks them.
        Fleet.idle()
    }

    /**
     * single() fails the test unless exactly one recorded request matches prefix.
     */
    private fun body(prefix: String) = Fleet.requests(prefix).single().body.readUtf8()

    @Test
    fun searchOfThreeCharactersListsVehiclesAndConfirmPairsTheChosenOne() {
        Fleet.device()
        val search = "POST /sub/clients/c1/automotors/search?page=0&pageSize=10"
        // One page holding a single vehicle, v1 with plate ABC123; this is the only data the list
        // can show.
        TestServer.answer(search, 200, "{\"total\":1,\"items\":[{\"id\":\"v1\",\"plate\":\"ABC123\",\"model\":\"Truck\",\"color1\":\"red\"}]}")
        TestServer.answer("POST /smartphone-locators/d1/pairing", 200)
        // With origin TermsOfUseActivity the skip button is shown and a finished pairing leads on
        // to geopoints.
        val activity = Robolectric.buildActivity(PairAutomotorByDefaultActivity::class.java,
                Intent().putExtra("origin", "TermsOfUseActivity")).setup().get()
        val field = activity.findViewById<EditText>(R.id.search_edit_text)
        val list = activity.findViewById<RecyclerView>(R.id.available_vehicles_recyclerview)

        // Two characters must not search. body() below accepts exactly one search request, so a
        // request for "AB" would fail it.
        field.setText("AB")
        field.setText("ABC")
        until { list.adapter!!.itemCount == 1 }
        // The query searches the plate field for the typed text plus "*": "ABC" becomes "ABC*".
        assertEquals("{\"query_string\":{\"fields\":[\"plate\"],\"query\":\"ABC*\"}}", body("POST /sub/"))
        // Lets the RecyclerView lay out its row; otherwise findViewHolderForAdapterPosition can
        // return null.
        Fleet.idle()
        val row = list.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("ABC123", row.findViewById<TextView>(R.id.plate_text_view).text.toString())

        // The lambda overrides the default click. Tapping the row opens a confirmation dialog, and
        // its negative button is the one that pairs. linked is the text of the dialog that
        // follows.
        val linked = answerDialog(DialogInterface.BUTTON_NEGATIVE) { row.performClick(); Fleet.idle(); button(DialogInterface.BUTTON_NEGATIVE) }
        assertEquals("{\"automotorId\":\"v1\"}", body("POST /smartphone-locators/d1/pairing"))
        // The success text is the resource with {0} replaced by the plate.
        assertEquals(activity.getString(R.string.link_vehicle_by_default_succes_message).replace("{0}", "ABC123"), linked)
        // A successful pairing stores the chosen vehicle's id, plate, model and color in
        // AppStateManager.
        assertEquals(listOf("v1", "ABC123", "Truck", "red"), listOf(AppStateManager.getLinkedVehicleId(),
                AppStateManager.getLinkedVehiclePlate(), AppStateManager.getLinkedVehicleModel(), AppStateManager.getLinkedVehicleColor1()))
        // The positive button of the success dialog moves on to geopoints.
        button(DialogInterface.BUTTON_POSITIVE)
        assertEquals(geopoints, Fleet.started(activity))
    }

    @Test
    fun skipGoesToGeopointsExceptFromSettings() {
        Fleet.device()
        val fromSettings = Robolectric.buildActivity(PairAutomotorByDefaultActivity::class.java,
                Intent().putExtra("origin", "SettingsActivity")).setup().get()
        // A screen opened from SettingsActivity offers no skip.
        assertEquals(View.GONE, fromSettings.findViewById<View>(R.id.skip_button).visibility)

        val activity = Robolectric.buildActivity(PairAutomotorByDefaultActivity::class.java,
                Intent().putExtra("origin", "TermsOfUseActivity")).setup().get()
        activity.findViewById<View>(R.id.skip_button).performClick()
        assertEquals(geopoints, Fleet.started(activity))
        // Skipping also finishes the screen, so back does not return to it.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun pairingByTypedPlateReportsEachAnswer() {
        Fleet.device()
        val trip = "POST /smartphone-locators/d1/trip-pairing"
        val activity = Robolectric.buildActivity(PairAutomotorByTripActivity::class.java).setup().get()
        val pair = activity.findViewById<View>(R.id.pair_button)
        // Two characters leave pair disabled and three enable it, the same threshold as the
        // search.
        activity.findViewById<TextView>(R.id.plate_text_view).text = "AB"
        assertFalse(pair.isEnabled)
        activity.findViewById<TextView>(R.id.plate_text_view).text = "XYZ"
        assertTrue(pair.isEnabled)

        // Registers the reply code, clicks pair and returns the text of the dialog that follows.
        // The 0 is never used because the lambda does the click.
        fun answer(code: Int): String {
            TestServer.answer(trip, code)
            return answerDialog(0) { pair.performClick() }
        }
        // 404 means the client has no such vehicle, and the message names the plate; 500 gives the
        // generic failure; 200 gives success.
        assertEquals(activity.getString(R.string.vehicle_not_available_to_client).replace("{0}", "XYZ"), answer(404))
        assertEquals(activity.getString(R.string.link_vehicle_by_trip_failed_message), answer(500))
        assertEquals(activity.getString(R.string.link_vehicle_by_trip_succes_message), answer(200))
        // Index 0 is the first of the three trip requests; the body carries the client id and the
        // typed plate.
        assertEquals("{\"clientId\":\"c1\",\"plate\":\"XYZ\"}", Fleet.requests(trip)[0].body.readUtf8())
        button(DialogInterface.BUTTON_POSITIVE)
        assertEquals(geopoints, Fleet.started(activity))
    }

    @Test
    fun linkedVehicleScreenUnlinksOnConfirmAndKeepsTheVehicleOnFailure() {
        Fleet.device()
        // Starts with a vehicle already linked, so the settings screen opens in its linked state.
        AppStateManager.saveLinkedVehicleId("v1")
        AppStateManager.saveLinkedVehiclePlate("ABC123")
        AppStateManager.saveLinkedVehicleModel("Truck")
        AppStateManager.saveLinkedVehicleColor1("red")
        val unpair = "POST /smartphone-locators/d1/unpairing"
        val activity = Robolectric.buildActivity(PairAutomorSettingsActivity::class.java).setup().get()
        val unlink = activity.findViewById<View>(R.id.unlink_vehicule_button)
        val link = activity.findViewById<View>(R.id.link_vehicle_button)
        assertEquals("ABC123", activity.findViewById<TextView>(R.id.plate_text_view).text.toString())
        // While a vehicle is linked, only unlink is shown.
        assertEquals(listOf(View.VISIBLE, View.GONE), listOf(unlink.visibility, link.visibility))

        // Clicks unlink, then the negative button of the confirmation dialog, which sends the
        // unpairing request.
        fun confirm(code: Int) {
            TestServer.answer(unpair, code)
            unlink.performClick()
            Fleet.idle()
            button(DialogInterface.BUTTON_NEGATIVE)
        }
        confirm(404)
        until { Fleet.dialogText() == activity.getString(R.string.unlink_vehicle_failure_message) }
        // A failed unpairing keeps the stored vehicle.
        assertEquals("v1", AppStateManager.getLinkedVehicleId())

        confirm(200)
        until { AppStateManager.getLinkedVehicleId() == "" }
        // Index 1 is the second unpairing request, the one answered with 200.
        assertEquals("{\"automotorId\":\"v1\"}", Fleet.requests(unpair)[1].body.readUtf8())
        // Once the vehicle is removed, the buttons swap: link is shown and unlink is hidden.
        assertEquals(listOf(View.GONE, View.VISIBLE), listOf(unlink.visibility, link.visibility))
        assertEquals("", AppStateManager.getLinkedVehiclePlate())
        assertEquals(activity.getString(R.string.unlink_vehicle_success_feedback_title), Fleet.feedbackTitle(activity as AppCompatActivity))
    }

    @Test
    fun repliesAfterLeavingTheUnlinkOrTripScreenReachNoScreen() {
        Fleet.device()
        AppStateManager.saveLinkedVehicleId("v1")
        // One reply for the shared prefix serves both unpairing and trip pairing. Its headers are
        // held back 300 ms, so each reply lands after its screen is destroyed.
        TestServer.answers["POST /smartphone-locators/d1/"] = TestServer.json(200, "{}").setHeadersDelay(300, TimeUnit.MILLISECONDS)
        val settings = Robolectric.buildActivity(PairAutomorSettingsActivity::class.java).setup()
        settings.get().findViewById<View>(R.id.unlink_vehicule_button).performClick()
        Fleet.idle()
        button(DialogInterface.BUTTON_NEGATIVE)
        settings.get().onBackPressed()
        settings.pause().stop().destroy()
        val trip = Robolectric.buildActivity(PairAutomotorByTripActivity::class.java).setup()
        trip.get().findViewById<TextView>(R.id.plate_text_view).text = "XYZ"
        trip.get().findViewById<View>(R.id.pair_button).performClick()
        trip.get().onBackPressed()
        trip.pause().stop().destroy()
        // The newest dialog before any reply arrives; no later dialog may replace it.
        val shown = ShadowDialog.getLatestDialog()

        // Waits until both requests have reached the server.
        until { Fleet.requests("POST /smartphone-locators/d1/").size == 2 }
        // One second is more than the 300 ms delay, so both replies have come back before the
        // check.
        Thread.sleep(1000)
        Fleet.idle()
        assertSame(shown, ShadowDialog.getLatestDialog())
    }

    @Test
    fun scannerAsksForTheCameraAgainAndReportsACodeThatIsNotPairingJson() {
        Fleet.device()
        val activity = Robolectric.buildActivity(PairAutomotorByTripActivity::class.java).setup().get()
        // Denied once before, so Android would show a rationale.
        shadowOf(Fleet.app).denyPermissions(Manifest.permission.CAMERA)
        // With the camera denied and a rationale due, opening the scanner goes through Dexter's
        // activity.
        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true)
        activity.findViewById<View>(R.id.open_scanner_button).performClick()
        // Builds the activity from the intent the scanner button started, so its permission
        // request can be answered by hand.
        val dexter = Robolectric.buildActivity(DexterActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        val request = shadowOf(dexter).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())
        val denied = answerDialog(0) {
            dexter.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        }
        assertEquals(activity.getString(R.string.activate_permissions), denied)

        // A plain-text QR code that is not pairing JSON gets the unrecognized-code message.
        activity.handleResult(Result("tr@ck AB123", null, null, BarcodeFormat.QR_CODE))
        assertEquals(activity.getString(R.string.unrecognized_qr_code_message), Fleet.dialogText())
    }
}
