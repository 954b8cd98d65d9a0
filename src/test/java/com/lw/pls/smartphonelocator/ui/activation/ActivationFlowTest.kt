/*
 * Drives the activation screens under Robolectric against TestServer, step by step: country
 * picker, phone number and code request, code validation and resends, terms of use, and location
 * permission. Each test checks the next screen's Intent, the values saved in AppStateManager and
 * the requests the server got. The file also defines helpers that other test files import: until,
 * nextScreen, assertScreen, paths and freshApp. Most steps wait through until, because HTTP and
 * Parse answers arrive on other threads and are handed back through the main looper. Each test
 * starts from freshApp, with a reset server and a saved Parse installation.
 */
package com.lw.pls.smartphonelocator.ui.activation

import android.Manifest
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import com.aigestudio.wheelpicker.WheelPicker
import com.lw.pls.smartphonelocator.R
import com.lw.pls.smartphonelocator.TestServer
import com.lw.pls.smartphonelocator.core.AppStateManager
import com.lw.pls.smartphonelocator.ui.geopoints.Fleet
import com.lw.pls.smartphonelocator.ui.geopoints.GeopointsActivity
import com.lw.pls.smartphonelocator.ui.pairAutomotor.PairAutomotorByDefaultActivity
import com.parse.ParseInstallation
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.SocketPolicy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/**
 * Runs the main looper, its clock moving on, until [done] holds: HTTP and Parse answer on other
 * threads, and the publisher polls on a delay.
 */
internal fun until(done: () -> Boolean) {
    // A 30-second limit; on timeout the failure message lists every request the server has seen.
    val end = System.currentTimeMillis() + 30_000
    while (true) {
        // Moves the looper clock on 20 ms each round, so delayed posts such as polling run as well
        // as ready ones.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        if (done()) return
        check(System.currentTimeMillis() < end) { "timed out; requests: " + TestServer.requests.map { "${it.method} ${it.path}" } }
        // The short sleep gives the server and network threads time to make progress between
        // checks.
        Thread.sleep(10)
    }
}

/** The next activity the app starts, waiting for it. */
internal fun nextScreen(): Intent {
    var next: Intent? = null
    // Robolectric removes the intent it returns, so each call yields the next start, not the same
    // one again.
    until { next = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity; next != null }
    return next!!
}

internal fun assertScreen(cls: Class<*>, intent: Intent) = assertEquals(cls.name, intent.component?.className)

/**
 * Entries read as "METHOD path", so a prefix can match on the method alone or on method and path.
 */
internal fun paths(prefix: String) = TestServer.requests.map { "${it.method} ${it.path}" }.filter { it.startsWith(prefix) }

/**
 * A fresh install past the splash: the Remote Config values it saves, and Main's Parse
 * installation saved.
 */
internal fun freshApp() {
    // Resetting first means requests from an earlier test are not counted.
    TestServer.reset()
    AppStateManager.saveApiUrl(TestServer.server.url("/").toString())
    AppStateManager.saveApiToken("AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=")
    // A non-null objectId means the server has saved the installation, which later steps send and
    // update.
    until { ParseInstallation.getCurrentInstallation().objectId != null }
}

@RunWith(RobolectricTestRunner::class)
class ActivationFlowTest {
    companion object {
        @BeforeClass @JvmStatic
        fun server() = TestServer.start()
    }

    /**
     * The +54 code passed to requestCode plus the digits it types.
     */
    private val phone = "+5491112345678"

    @Before
    fun setUp() = freshApp()

    @Test
    fun countriesWheelShowsTheApiListAndRemembersThePick() {
        TestServer.answer("GET /countries", 200, """{"total":2,"items":[{"code":"+54","name":"Argentina"},{"code":"+56","name":"Chile"}]}""")
        // The number is saved without its country code, so the picked country's code is put in
        // front of it.
        AppStateManager.saveNumber("91112345678")
        val countries = Robolectric.buildActivity(CountriesActivity::class.java).setup().get()
        val wheel = countries.findViewById<WheelPicker>(R.id.wheel_picker)
        // The wheel fills only after the countries answer arrives on another thread.
        until { wheel.data.size == 2 }
        assertEquals(listOf("Argentina", "Chile"), (wheel.getChildAt(0) as ViewGroup).let { rows ->
            (0 until rows.childCount).map { (rows.getChildAt(it) as TextView).text.toString() } })

        // The preselected first country, kept without scrolling, is the phone number's code.
        countries.findViewById<View>(R.id.country_picked_button).performClick()
        // With the first country preselected, +54 goes on and the phone number becomes +54
        // followed by the saved number.
        val kept = nextScreen()
        assertScreen(RequestActivationCodeActivity::class.java, kept)
        assertEquals("+54", kept.getStringExtra("countryCode"))
        assertEquals("+5491112345678", AppStateManager.getPhoneNumber())

        val picker = Robolectric.buildActivity(CountriesActivity::class.java).setup().get()
        val rows = picker.findViewById<WheelPicker>(R.id.wheel_picker)
        until { rows.data.size == 2 }
        (rows.getChildAt(0) as ViewGroup).getChildAt(1).performClick()
        // Picking a row saves its position and code and rebuilds the phone number at once, before
        // the button is pressed.
        assertEquals(1, AppStateManager.getCountryCodePosition())
        assertEquals("+56", AppStateManager.getCountryCode())
        assertEquals("+5691112345678", AppStateManager.getPhoneNumber())
        picker.findViewById<View>(R.id.country_picked_button).performClick()
        assertEquals("+56", nextScreen().getStringExtra("countryCode"))

        // Opened again, the wheel shows the remembered country and cancel hands it on.
        val again = Robolectric.buildActivity(CountriesActivity::class.java).setup().get()
        val wheel2 = again.findViewById<WheelPicker>(R.id.wheel_picker)
        until { wheel2.data.size == 2 }
        // Reopened, the wheel starts at the remembered position 1.
        assertEquals(1, wheel2.selectedItemPosition)
        again.findViewById<View>(R.id.cancel_button).performClick()
        // Cancel still passes on the remembered code.
        assertEquals("+56", nextScreen().getStringExtra("countryCode"))
    }

    /** Types 7 digits (button off), 8 (on), then the whole number, and asks for the code. */
    private fun requestCode(): RequestActivationCodeActivity {
        // The countryCode extra as the country screen would hand it over.
        val activity = Robolectric.buildActivity(RequestActivationCodeActivity::class.java,
                Intent().putExtra("countryCode", "+54")).setup().get()
        val number = activity.findViewById<EditText>(R.id.phone_number_edit_text)
        val button = activity.findViewById<View>(R.id.activate_button)
        number.setText("9111234")
        assertFalse(button.isEnabled)
        number.setText("91112345")
        assertTrue(button.isEnabled)
        // The full number with the +54 extra gives the phone value the tests' server answers
        // expect.
        number.setText("91112345678")
        button.performClick()
        return activity
    }

    @Test
    fun phoneOfEightDigitsGetsACodeAndOpensValidation() {
        // The lookup's ids get saved, and rootUserId drives the following subdomain request.
        TestServer.answer("GET /smartphone-locators/$phone", 200, """{"imei":"359","clientId":"c1","deviceId":"d1","rootUserId":"r1"}""")
        TestServer.answer("GET /users/r1/subdomain", 200, """{"name":"acme"}""")
        TestServer.answer("POST /smartphone-locators/$phone/activation-codes", 200)
        // This Android id ends up as the installation's UUID.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, "a1")
        requestCode()
        assertScreen(ValidateActivationCodeActivity::class.java, nextScreen())
        assertEquals(listOf("359", "c1", "d1"), listOf(AppStateManager.getImei(), AppStateManager.getClientId(), AppStateManager.getDeviceId()))
        // The subdomain arrives separately, after the validation screen has opened, so the test
        // waits for it.
        until { AppStateManager.getClientSubdomain() == "acme" }
        val codeRequest = TestServer.requests.first { it.path == "/smartphone-locators/$phone/activation-codes" }
        // The code request carries the Parse installation's objectId as the server assigned it.
        assertEquals("""{"objectId":"inst1"}""", codeRequest.body.readUtf8())
        // The installation is saved with the device's Android id and stays inactive until the code
        // is validated.
        ParseInstallation.getCurrentInstallation().let { assertEquals(listOf("a1", false), listOf(it.getString("UUID"), it.getBoolean("active"))) }
    }

    /**
     * A Parse error body used for refused saves and fetches.
     */
    private val parseError = """{"code":119,"error":"Permission denied"}"""
    /**
     * Closes the connection after the request, so the client gets no response at all.
     */
    private val cut = MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST)

    @Test
    fun refusedActivationRequestsShowAnErrorAndGiveTheButtonBack() {
        // Even the countries list failing shows the generic error dialog.
        TestServer.answer("GET /countries", 500)
        val countries = Robolectric.buildActivity(CountriesActivity::class.java).setup().get()
        val error = countries.getString(R.string.generic_error)
        until { Fleet.dialogText() == error }

        // The lookup refused, the installation save refused, then the code request refused.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, "a1")
        TestServer.answer("GET /smartphone-locators/$phone", 500)
        lateinit var activity: RequestActivationCodeActivity
        // dialogAfter runs the block and returns the text of the dialog it brought up.
        assertEquals(error, Fleet.dialogAfter { activity = requestCode() })
        val button = activity.findViewById<View>(R.id.activate_button)
        // After an error the button comes back and the progress bar is hidden, so the user can try
        // again.
        assertEquals(listOf(true, View.GONE), listOf(button.isEnabled, activity.findViewById<View>(R.id.progress_bar).visibility))
        TestServer.answer("GET /smartphone-locators/$phone", 200, """{"imei":"359","clientId":"c1","deviceId":"d1","rootUserId":"r1"}""")
        TestServer.answer("GET /users/r1/subdomain", 200, """{"name":"acme"}""")
        TestServer.answer("PUT /parse/classes/_Installation", 400, parseError)
        assertEquals(error, Fleet.dialogAfter { button.performClick() })
        // With the installation save refused, the code request is never sent; the steps run
        // lookup, save, then code request.
        assertTrue(paths("POST").none { it.contains("activation-codes") })
        TestServer.answer("PUT /parse/classes/_Installation", 200, """{"updatedAt":"2020-01-01T00:00:00.000Z"}""")
        TestServer.answer("POST /smartphone-locators/$phone/activation-codes", 500)
        assertEquals(error, Fleet.dialogAfter { button.performClick() })
        // A refused code request opens no next screen.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
        assertEquals(listOf(true, View.GONE), listOf(button.isEnabled, activity.findViewById<View>(R.id.progress_bar).visibility))

        // A refused subdomain is an error too, while the code goes out.
        TestServer.answer("GET /users/r1/subdomain", 404)
        TestServer.answer("POST /smartphone-locators/$phone/activation-codes", 200)
        assertEquals(error, Fleet.dialogAfter { button.performClick() })
        // The subdomain 404 still shows an error, but the code request succeeds and validation
        // opens.
        assertScreen(ValidateActivationCodeActivity::class.java, nextScreen())
    }

    @Test
    fun unknownPhoneShowsNotProvisioned() {
        // 404 means not provisioned, which leads to a feedback screen instead of the error dialog.
        TestServer.answer("GET /smartphone-locators/$phone", 404)
        requestCode()
        val next = nextScreen()
        assertScreen(DeviceNotProvisionedFeedbackActivity::class.java, next)
        val feedback = Robolectric.buildActivity(DeviceNotProvisionedFeedbackActivity::class.java, next).setup().get()
        assertEquals(feedback.getString(R.string.feedback_title), feedback.title)
        assertTrue(paths("POST").none { it.contains("activation-codes") })
    }

    private fun validate(code: String): ValidateActivationCodeActivity {
        // The installation the server returns holds activation code AB12, which the typed code is
        // checked against.
        AppStateManager.savePhoneNumber(phone)
        TestServer.installation = """{"activationCode":"AB12","active":false}"""
        val activity = Robolectric.buildActivity(ValidateActivationCodeActivity::class.java).setup().get()
        val button = activity.findViewById<View>(R.id.activate_button)
        // One character short keeps the button disabled.
        activity.findViewById<EditText>(R.id.activation_code_edit_text).setText(code.dropLast(1))
        assertFalse(button.isEnabled)
        activity.findViewById<EditText>(R.id.activation_code_edit_text).setText(code)
        assertTrue(button.isEnabled)
        button.performClick()
        return activity
    }

    @Test
    fun matchingCodeActivatesTheInstallationAndOpensTerms() {
        // The PATCH marks the code as used once it matches.
        TestServer.answer("PATCH /smartphone-locators/$phone/activation-codes/inst1", 200)
        validate("AB12")
        assertScreen(TermsOfUseActivity::class.java, nextScreen())
        assertTrue(ParseInstallation.getCurrentInstallation().getBoolean("active"))
        // Activation is set on the local installation and also sent to Parse in a PUT.
        assertTrue(TestServer.requests.any { it.method == "PUT" && it.body.clone().readUtf8().contains("\"active\":true") })
    }

    @Test
    fun wrongCodeShowsMessageAndThirdResendAsksForHelp() {
        val activity = validate("ZZ99")
        // A code that does not match AB12 shows invalid_code and opens no screen.
        until { Fleet.dialogText() == activity.getString(R.string.invalid_code) }
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)

        TestServer.answer("POST /smartphone-locators/$phone/activation-codes/inst1", 200)
        val resend = activity.findViewById<View>(R.id.resend_code_button)
        repeat(3) { resend.performClick() }
        until { Fleet.dialogText() == activity.getString(R.string.help_activation_code_message) }
        // The first two resends send the code again, while the third posts to /email to ask for
        // help.
        assertEquals(listOf("/inst1", "/inst1", "/inst1/email"),
                paths("POST /smartphone-locators/$phone/activation-codes/").map { it.substringAfter("codes") })
        // The help request is remembered in AppStateManager.
        assertTrue(AppStateManager.requestedHelpActivationCode())
    }

    @Test
    fun failedValidationStepsShowAnErrorAndGiveTheButtonsBack() {
        // Resends post here, and the help request posts to the /email path under it.
        val codes = "POST /smartphone-locators/$phone/activation-codes/inst1"
        TestServer.answers["$codes/email"] = cut
        TestServer.answer(codes, 500)
        // The active flag's save refused, then the installation fetch refused.
        TestServer.answer("PUT /parse/classes/_Installation", 400, parseError)
        lateinit var activity: ValidateActivationCodeActivity
        val error = RuntimeEnvironment.getApplication().getString(R.string.generic_error)
        // The code matches, but saving the active flag is refused, so an error shows and no PATCH
        // goes out.
        assertEquals(error, Fleet.dialogAfter { activity = validate("AB12") })
        assertEquals(emptyList<String>(), paths("PATCH"))
        val button = activity.findViewById<View>(R.id.activate_button)
        // A second try now fails one step further on, at fetching the installation.
        TestServer.answer("GET /parse/classes/_Installation", 400, parseError)
        assertEquals(error, Fleet.dialogAfter { button.performClick() })
        assertEquals(listOf(true, View.GONE), listOf(button.isEnabled, activity.findViewById<View>(R.id.progress_bar).visibility))

        // The resend refused, then the help request cut off.
        val resend = activity.findViewById<View>(R.id.resend_code_button)
        // The first two resends get 500 and the third, the help request, is cut off; each one
        // shows the generic error.
        repeat(3) { assertEquals(error, Fleet.dialogAfter { resend.performClick() }) }
        assertTrue(paths(codes).any { it.endsWith("/email") })
        // The resend button comes back and the help progress bar is hidden after the failures.
        assertEquals(listOf(true, View.GONE), listOf(resend.isEnabled, activity.findViewById<View>(R.id.request_help_activation_code_progress_bar).visibility))

        // The help request refused, on a new screen.
        TestServer.answer(codes, 200)
        TestServer.answer("$codes/email", 500)
        // A new screen counts resends from zero: two go through, and the third, the help request,
        // gets 500.
        val again = Robolectric.buildActivity(ValidateActivationCodeActivity::class.java).setup().get()
        val resend2 = again.findViewById<View>(R.id.resend_code_button)
        repeat(2) { resend2.performClick() }
        assertEquals(error, Fleet.dialogAfter { resend2.performClick() })
        assertEquals(listOf(true, View.GONE), listOf(resend2.isEnabled, again.findViewById<View>(R.id.request_help_activation_code_progress_bar).visibility))
    }

    @Test
    fun acceptedTermsCheckTheLinkedVehicleThenAskForLocation() {
        AppStateManager.saveDeviceId("d1")
        // The linked vehicle's id and plate get saved once the terms are accepted.
        TestServer.answer("GET /smartphone-locators/d1/linked-automotor", 200, """{"id":"v1","plate":"AB123CD","model":"Hilux","color1":"white"}""")
        val terms = Robolectric.buildActivity(TermsOfUseActivity::class.java).setup().get()
        // The terms load from the app's bundled asset.
        assertEquals("file:///android_asset/termsofuse.html", shadowOf(terms.findViewById<WebView>(R.id.terms_of_use_webview)).lastLoadedUrl)
        val accept = terms.findViewById<View>(R.id.done_button)
        // The accept button stays hidden until the checkbox is ticked.
        assertEquals(View.GONE, accept.visibility)
        terms.findViewById<View>(R.id.terms_of_use_checkBox).performClick()
        assertEquals(View.VISIBLE, accept.visibility)

        accept.performClick()
        assertScreen(GPSPermissionRequestFeedbackActivity::class.java, nextScreen())
        assertTrue(AppStateManager.getAcceptedTermsOfUse())
        assertEquals(listOf("v1", "AB123CD"), listOf(AppStateManager.getLinkedVehicleId(), AppStateManager.getLinkedVehiclePlate()))
    }

    /**
     * Fine and background location are asked for together in one request.
     */
    private val location = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION)

    @Test
    fun allowedLocationGoesToPairingOrToGeopointsWithALinkedVehicle() {
        val activity = Robolectric.buildActivity(GPSPermissionRequestFeedbackActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.allow_permissions_button).performClick()
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(GPSPermissionRequestFeedbackActivity.REQUEST_PERMISSIONS_REQUEST_CODE, asked.requestCode)
        assertEquals(location.toList(), asked.requestedPermissions.toList())
        // 0 is PERMISSION_GRANTED, so both permissions are granted.
        activity.onRequestPermissionsResult(asked.requestCode, location, intArrayOf(0, 0))
        val pairing = nextScreen()
        assertScreen(PairAutomotorByDefaultActivity::class.java, pairing)
        // The origin extra names the screen that opened pairing.
        assertEquals("ui.activation.GPSPermissionRequestFeedbackActivity", pairing.getStringExtra("origin"))
        // The background permission was granted, so the flag is saved as true.
        assertTrue(AppStateManager.getPermissionBackground())

        // Already granted: no prompt, and a linked vehicle leads to the geopoints.
        AppStateManager.saveLinkedVehicleId("v1")
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*location)
        val again = Robolectric.buildActivity(GPSPermissionRequestFeedbackActivity::class.java).setup().get()
        again.findViewById<View>(R.id.allow_permissions_button).performClick()
        assertScreen(GeopointsActivity::class.java, nextScreen())
        // With both permissions already held, the button asks for nothing and goes straight on.
        assertNull(shadowOf(again).lastRequestedPermission)
    }

    @Test
    fun deniedLocationOffersSettingsAndDenyButtonMayContinue() {
        val activity = Robolectric.buildActivity(GPSPermissionRequestFeedbackActivity::class.java).setup().get()
        // -1 is PERMISSION_DENIED, so background location is refused while fine is granted.
        activity.onRequestPermissionsResult(GPSPermissionRequestFeedbackActivity.REQUEST_PERMISSIONS_REQUEST_CODE, location, intArrayOf(0, -1))
        assertEquals(activity.getString(R.string.permissions_denied_message), Fleet.dialogText())
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val settings = nextScreen()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        // The settings screen opens on this app's details page.
        assertEquals("package:com.lw.pls.smartphonelocator", settings.data.toString())
        assertFalse(AppStateManager.getPermissionBackground())

        activity.findViewById<View>(R.id.deny_permissions_button).performClick()
        // The deny button warns that background location is off, and confirming goes on to pairing
        // anyway.
        assertEquals(activity.getString(R.string.permission_message_background_denied), Fleet.dialogText())
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertScreen(PairAutomotorByDefaultActivity::class.java, nextScreen())
        assertFalse(AppStateManager.getPermissionBackground())
    }
}
