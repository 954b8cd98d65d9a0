/*
 * Sends the connectivity broadcast to NetworkChangeReceiver and checks how it reacts to the
 * installation state that TestServer serves. An inactive installation wipes the IMEI, client id
 * and queue and restarts activation as a new task. An active one keeps everything and announces
 * HAS_NETWORK_ACCESS through LocalBroadcastManager. setUp stores values and one queued message so
 * either outcome shows. tearDown resets the receiver's static activation flag so it does not carry
 * into the next test.
 */
package com.lw.pls.smartphonelocator.core

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.lw.pls.smartphonelocator.TestServer
import com.lw.pls.smartphonelocator.persistence.queue.QueueMessage
import com.lw.pls.smartphonelocator.persistence.queue.QueuingSystemRepository
import com.lw.pls.smartphonelocator.ui.activation.RequestActivationCodeActivity
import com.lw.pls.smartphonelocator.ui.activation.assertScreen
import com.lw.pls.smartphonelocator.ui.activation.freshApp
import com.lw.pls.smartphonelocator.ui.activation.nextScreen
import com.lw.pls.smartphonelocator.ui.activation.until
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NetworkChangeReceiverTest {
    companion object {
        @BeforeClass @JvmStatic
        fun server() = TestServer.start()
    }

    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        freshApp()
        AppStateManager.saveImei("359")
        AppStateManager.saveClientId("c1")
        // An empty message is enough to tell whether the queue gets cleared.
        QueuingSystemRepository.enqueue(QueueMessage())
    }

    @After
    fun tearDown() {
        NetworkChangeReceiver.setRequestActivationCodeActive(false)
    }

    @Test
    fun inactiveInstallationClearsDataAndGoesToActivation() {
        // The installation JSON that TestServer returns when the receiver checks the
        // installation's state.
        TestServer.installation = """{"active":false}"""
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        val next = nextScreen()
        assertScreen(RequestActivationCodeActivity::class.java, next)
        // NEW_TASK with CLEAR_TASK leaves activation as the only task.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, next.flags)
        // Cleared values read back as empty strings, not null.
        assertEquals(listOf("", ""), listOf(AppStateManager.getImei(), AppStateManager.getClientId()))
        assertTrue(QueuingSystemRepository.isEmpty())
    }

    @Test
    fun activeInstallationKeepsDataAndAnnouncesTheNetwork() {
        TestServer.installation = """{"active":true}"""
        var heard = false
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { heard = true }
        }, IntentFilter("HAS_NETWORK_ACCESS"))
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        // The installation check answers on another thread, so the test waits for the local
        // broadcast.
        until { heard }
        assertEquals("359", AppStateManager.getImei())
        assertFalse(QueuingSystemRepository.isEmpty())
        // An active installation starts no screen.
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
