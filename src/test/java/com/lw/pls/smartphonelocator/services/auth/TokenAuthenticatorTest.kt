package com.lw.pls.smartphonelocator.services.auth

import com.lw.pls.smartphonelocator.TestServer
import com.lw.pls.smartphonelocator.core.AppStateManager
import com.lw.pls.smartphonelocator.core.AppTestBase
import com.lw.pls.smartphonelocator.services.devices.BroadcastServices
import com.lw.pls.smartphonelocator.services.devices.GpsDataPayload
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test

class TokenAuthenticatorTest : AppTestBase() {

    @Test
    fun expiredTokenIsRefreshedOrReplacedByLoginAndTheRequestRetried() {
        AppStateManager.saveApiUrl(TestServer.server.url("/").toString())
        AppStateManager.saveApiToken("AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=")
        AppStateManager.saveApiUserName("u")
        AppStateManager.saveApiPassword("p")
        AppStateManager.saveApiRealm("r")
        AppStateManager.saveToken("t1")
        TestServer.answers["POST /smartphone-locators/"] = MockResponse().setResponseCode(200)
        TestServer.answers["POST /auth/refreshtoken"] = TestServer.json(200, "{\"accessToken\":\"t2\"}")
        TestServer.answers["POST /auth/token"] = TestServer.json(200, "{\"accessToken\":\"t3\"}")
        // The fleet API turns expired bearer tokens away with 401.
        val expired = mutableSetOf("bearer t1")
        val fleet = TestServer.server.dispatcher
        TestServer.server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse =
                    if (request.getHeader("Authorization") in expired) MockResponse().setResponseCode(401).also { TestServer.requests.add(request) }
                    else fleet.dispatch(request)
        }
        fun send() = BroadcastServices.Factory.create().sendGpsMessage("356938035643809", GpsDataPayload()).execute().code()
        fun calls() = TestServer.requests.filter { !it.path!!.startsWith("/parse") }.map { "${it.path} ${it.getHeader("Authorization")} ${it.body.clone().readUtf8()}" }
        try {
            assertEquals(200, send())
            assertEquals("t2", AppStateManager.getToken())
            val path = "/smartphone-locators/356938035643809/location"
            assertEquals(listOf("$path bearer t1", "/auth/refreshtoken null {\"expiredAccessToken\":\"t1\"}", "$path bearer t2"),
                    calls().map { it.substringBefore(" {\"generated") })

            // A refused refresh falls back to logging in with the stored credentials.
            expired.add("bearer t2")
            TestServer.answers["POST /auth/refreshtoken"] = MockResponse().setResponseCode(401)
            TestServer.requests.clear()
            assertEquals(200, send())
            assertEquals("t3", AppStateManager.getToken())
            val login = TestServer.requests.single { it.path == "/auth/token" }
            val credentials = JSONObject(login.body.clone().readUtf8())
            assertEquals("u p r", listOf("username", "password", "realm").joinToString(" ") { credentials.getString(it) })
            assertEquals("$path bearer t3", calls().last().substringBefore(" {"))
        } finally {
            TestServer.server.dispatcher = fleet
        }
    }
}
