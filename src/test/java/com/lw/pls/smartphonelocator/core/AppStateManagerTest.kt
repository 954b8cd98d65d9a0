package com.lw.pls.smartphonelocator.core

import android.util.Base64
import com.lw.pls.smartphonelocator.TestServer
import com.lw.pls.smartphonelocator.persistence.master.StateManagerRepository
import com.lw.pls.smartphonelocator.services.devices.GpsDataPayload
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec

/**
 * Base of these tests: Main as the manifest starts it, and the test server reset before each test.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {
    companion object {
        @BeforeClass @JvmStatic
        fun startServer() = TestServer.start()
    }

    @Before
    fun reset() = TestServer.reset()
}

class AppStateManagerTest : AppTestBase() {

    private fun fix(n: Int) = GpsDataPayload(generatedTimeAsEpoch = 1_700_000_000L + n, lat = -33.0 - n, lng = -70.0 - n,
            speed = 10f + n, accuracyTag = "tag$n", hasBearing = n == 2, detectedActivity = n, wasCurving = n == 2)

    @Test
    fun secondSaveUnderOneNameIsReadBackForEveryType() {
        // Long, Double, Float, String, Bool and Int entries, all through saveLastKnownLocation.
        AppStateManager.saveLastKnownLocation(fix(1))
        AppStateManager.saveLastKnownLocation(fix(2))
        assertEquals(fix(2), AppStateManager.getLastKnownLocation())
    }

    @Test
    fun encryptedValuesRoundTripAndAreNotStoredPlain() {
        AppStateManager.saveImei("356938035643809")
        AppStateManager.saveImei("356938035643810")
        assertEquals("356938035643810", AppStateManager.getImei())
        val stored = StateManagerRepository.getString("IMEI")
        assertFalse(stored.contains("3569380356438"))
        // A fresh IV each time: the same text never encrypts the same way twice.
        assertNotEquals(SecretKeysManager.encryptedData("x"), SecretKeysManager.encryptedData("x"))
        assertEquals("", SecretKeysManager.decryptingData(""))

        // Values written by older versions with the stored IV and no IV prefix still decrypt.
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeysManager.getSavedSecretKey(),
                GCMParameterSpec(128, SecretKeysManager.getSavedInitializationVector()))
        val legacy = String(Base64.encode(cipher.doFinal("+56911112222".toByteArray()), Base64.DEFAULT))
        StateManagerRepository.setString("PhoneNumber", legacy)
        assertEquals("+56911112222", AppStateManager.getPhoneNumber())
    }
}
