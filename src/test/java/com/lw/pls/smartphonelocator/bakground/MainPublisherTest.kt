/*
 * Checks that the MainPublisher service sends queued messages to the fleet API on TestServer in
 * queue order, each type to its own path under /smartphone-locators/{imei}/, and removes a message
 * only after a 200. It also checks that the service subscribes to LoggingActivation rows over
 * Parse LiveQuery. setUp points the API URL, tokens, IMEI and LiveQuery URL at the test server
 * before any service exists. Each test builds its own service, and stop destroys it so its polling
 * does not run into the next test. sent lists the path suffixes the server received for this IMEI,
 * in arrival order.
 */
package com.lw.pls.smartphonelocator.bakground

import android.os.Looper
import com.google.gson.Gson
import com.lw.pls.smartphonelocator.TestServer
import com.lw.pls.smartphonelocator.core.AppStateManager
import com.lw.pls.smartphonelocator.core.AppTestBase
import com.lw.pls.smartphonelocator.core.MessageTypeEnum.*
import com.lw.pls.smartphonelocator.persistence.queue.QueueMessage
import com.lw.pls.smartphonelocator.persistence.queue.QueuingSystemRepository
import com.lw.pls.smartphonelocator.services.devices.CheckinDataPayload
import com.lw.pls.smartphonelocator.services.devices.GeopointCreationRequestMessagePayload
import com.lw.pls.smartphonelocator.services.devices.GpsDataPayload
import com.lw.pls.smartphonelocator.ui.activation.until
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

class MainPublisherTest : AppTestBase() {
    private val imei = "356938035643809"
    /**
     * Null until a test builds the service, so stop destroys only a service that exists.
     */
    private var publisher: ServiceController<MainPublisher>? = null

    @Before
    fun setUp() {
        AppStateManager.saveApiUrl(TestServer.server.url("/").toString())
        AppStateManager.saveApiToken("AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=")
        AppStateManager.saveImei(imei)
        AppStateManager.saveToken("t1")
        AppStateManager.saveParseLiveQueryUrl("ws://127.0.0.1:${TestServer.server.port}/livequery")
    }

    @After
    fun stop() {
        publisher?.destroy()
    }

    /**
     * Keeps only requests for this IMEI and strips the common prefix, leaving for example
     * "location" or "checkin/g7".
     */
    private fun sent() = TestServer.requests.map { it.path!! }.filter { it.startsWith("/smartphone-locators/$imei/") }
            .map { it.removePrefix("/smartphone-locators/$imei/") }

    @Test
    fun queuedMessagesGoInOrderToTheirEndpointsAndOnlyA200RemovesOne() {
        // One GPS payload serves as the body for all six message types that carry one.
        val gps = Gson().toJson(GpsDataPayload(lat = -33.4))
        listOf(Gps, Sos, IgnitionOn, IgnitionOff, HarshAcceleration, HarshBraking).forEach { type ->
            QueuingSystemRepository.enqueue(QueueMessage().apply { messageType = type.value; jsonString = gps })
        }
        QueuingSystemRepository.enqueue(QueueMessage().apply {
            messageType = Checkin.value; jsonString = Gson().toJson(CheckinDataPayload("g7", GpsDataPayload(lat = -33.4)))
        })
        QueuingSystemRepository.enqueue(QueueMessage().apply {
            messageType = RequestCreationGeopoint.value; jsonString = Gson().toJson(GeopointCreationRequestMessagePayload(name = "Base"))
        })
        // sos is refused with 500, while the broader key answers every other send under
        // /smartphone-locators/ with 200.
        TestServer.answers["POST /smartphone-locators/$imei/sos"] = MockResponse().setResponseCode(500)
        TestServer.answers["POST /smartphone-locators/"] = MockResponse().setResponseCode(200)

        publisher = Robolectric.buildService(MainPublisher::class.java).create().startCommand(0, 1)
        // Two sos attempts prove a retry; by then a later message would have gone out if the
        // refused head were skipped.
        until { sent().count { it == "sos" } >= 2 }
        // The refused message stays at the head and is retried; nothing behind it goes first.
        assertEquals("location", sent().first())
        assertTrue(sent().drop(1).all { it == "sos" })
        // The 500 left sos at the head, while the 200 for location removed that message.
        assertEquals(Sos.value, QueuingSystemRepository.peek()!!.messageType)

        // Locked because the mock server reads this map on its own threads while the publisher is
        // sending.
        synchronized(TestServer.answers) { TestServer.answers.remove("POST /smartphone-locators/$imei/sos") }
        until { QueuingSystemRepository.isEmpty() }
        // distinct collapses the repeated sos attempts, and the checkin path carries the payload's
        // "g7" id.
        assertEquals(listOf("location", "sos", "ignition-on", "ignition-off", "harsh-acceleration", "harsh-braking",
                "checkin/g7", "geopoint-creation-request"), sent().distinct())
        val bodies = TestServer.requests.filter { it.path!!.startsWith("/smartphone-locators/") }.map { JSONObject(it.body.readUtf8()) }
        // The second-to-last body is the checkin, whose body carries the embedded GPS payload's
        // lat at top level.
        assertEquals(-33.4, bodies[bodies.size - 2].getDouble("lat"), 0.0)
        assertEquals("Base", bodies.last().getString("name"))
    }

    @Test
    fun aStartDuringASendDoesNotSendTheHeadTwice() {
        val gps = Gson().toJson(GpsDataPayload(lat = -33.4))
        listOf(Gps, Sos).forEach { type ->
            QueuingSystemRepository.enqueue(QueueMessage().apply { messageType = type.value; jsonString = gps })
        }
        // The one-second header delay keeps the first send in flight while the second start
        // command arrives.
        TestServer.answers["POST /smartphone-locators/"] = MockResponse().setResponseCode(200).setHeadersDelay(1, TimeUnit.SECONDS)

        publisher = Robolectric.buildService(MainPublisher::class.java).create().startCommand(0, 1)
        until { sent().isNotEmpty() }
        // A second start while location is still pending must not send the head again.
        publisher!!.startCommand(0, 2)
        until { QueuingSystemRepository.isEmpty() }
        // No distinct here, so any duplicate send of location would fail the assertion.
        assertEquals(listOf("location", "sos"), sent())
    }

    @Test
    fun loggingActivationRowsOfThisDeviceSwitchParseLogging() {
        val subscriptions = LinkedBlockingQueue<Pair<WebSocket, JSONObject>>()
        // A minimal LiveQuery server: it acknowledges connect and subscribe, and hands each
        // subscription's socket and message to the test.
        TestServer.answers["GET /livequery"] = MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) {
                val message = JSONObject(text)
                when (message.getString("op")) {
                    "connect" -> webSocket.send("{\"op\":\"connected\",\"clientId\":1}")
                    "subscribe" -> {
                        // The reply echoes the client's requestId so the client can match it to
                        // its subscription.
                        webSocket.send("{\"op\":\"subscribed\",\"clientId\":1,\"requestId\":${message.getInt("requestId")}}")
                        subscriptions.add(webSocket to message)
                    }
                }
            }
        })
        // Created only, with no start command, so the subscription below comes from creating the
        // service alone.
        publisher = Robolectric.buildService(MainPublisher::class.java).create()

        // Waits up to 10 seconds; a null here means no subscription arrived, and the !! fails the
        // test.
        val (socket, subscribe) = subscriptions.poll(10, TimeUnit.SECONDS)!!
        val query = subscribe.getJSONObject("query")
        assertEquals("LoggingActivation", query.getString("className"))
        assertEquals(imei, query.getJSONObject("where").getString("imei"))
        // Events reuse the subscription's requestId, so the client routes them to the
        // LoggingActivation query for this IMEI.
        fun push(op: String) = socket.send("{\"op\":\"$op\",\"clientId\":1,\"requestId\":${subscribe.getInt("requestId")}," +
                "\"object\":{\"className\":\"LoggingActivation\",\"objectId\":\"a1\",\"imei\":\"$imei\"}}")
        push("create")
        until { AppStateManager.isParseLoggingEnabled() }
        push("delete")
        until { !AppStateManager.isParseLoggingEnabled() }
    }
}
