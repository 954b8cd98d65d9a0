/*
 * Checks the fleet API client built by BroadcastServices.Factory against expired bearer tokens and
 * against a server whose certificate fails the pin. The first test wraps TestServer's dispatcher
 * so that any Authorization header in a growing set gets 401. It then walks through three cases: a
 * refresh that succeeds, a refused refresh that falls back to logging in, and a refresh that fails
 * another way, which hands the 401 to the caller. The second test serves the API over TLS with a
 * certificate the JVM trusts, so only the pin can refuse it.
 */
package com.lw.pls.smartphonelocator.services.auth

import com.lw.pls.smartphonelocator.TestServer
import com.lw.pls.smartphonelocator.core.AppStateManager
import com.lw.pls.smartphonelocator.core.AppTestBase
import com.lw.pls.smartphonelocator.services.devices.BroadcastServices
import com.lw.pls.smartphonelocator.services.devices.GpsDataPayload
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Test
import java.io.File
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLPeerUnverifiedException

class TokenAuthenticatorTest : AppTestBase() {

    @Test
    fun expiredTokenIsRefreshedOrReplacedByLoginAndTheRequestRetried() {
        AppStateManager.saveApiUrl(TestServer.server.url("/").toString())
        AppStateManager.saveApiToken("AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=")
        AppStateManager.saveApiUserName("u")
        AppStateManager.saveApiPassword("p")
        AppStateManager.saveApiRealm("r")
        // t1 is the token the first send goes out with and the one the wrapper rejects.
        AppStateManager.saveToken("t1")
        TestServer.answers["POST /smartphone-locators/"] = MockResponse().setResponseCode(200)
        TestServer.answers["POST /auth/refreshtoken"] = TestServer.json(200, "{\"accessToken\":\"t2\"}")
        TestServer.answers["POST /auth/token"] = TestServer.json(200, "{\"accessToken\":\"t3\"}")
        // The fleet API turns expired bearer tokens away with 401.
        val expired = mutableSetOf("bearer t1")
        // The original dispatcher is kept so the wrapper can delegate to it and the finally block
        // can restore it for later tests.
        val fleet = TestServer.server.dispatcher
        TestServer.server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse =
                    if (request.getHeader("Authorization") in expired) MockResponse().setResponseCode(401).also { TestServer.requests.add(request) }
                    else fleet.dispatch(request)
        }
        fun send() = BroadcastServices.Factory.create().sendGpsMessage("356938035643809", GpsDataPayload()).execute().code()
        // Leaves out Parse traffic and renders each call as path, Authorization header and body.
        fun calls() = TestServer.requests.filter { !it.path!!.startsWith("/parse") }.map { "${it.path} ${it.getHeader("Authorization")} ${it.body.clone().readUtf8()}" }
        try {
            assertEquals(200, send())
            assertEquals("t2", AppStateManager.getToken())
            val path = "/smartphone-locators/356938035643809/location"
            // t1 is refused, the refresh carries no Authorization header and sends the expired
            // token, and the retry goes out with t2; substringBefore drops the GPS body.
            assertEquals(listOf("$path bearer t1", "/auth/refreshtoken null {\"expiredAccessToken\":\"t1\"}", "$path bearer t2"),
                    calls().map { it.substringBefore(" {\"generated") })

            // A refused refresh falls back to logging in with the stored credentials.
            expired.add("bearer t2")
            TestServer.answers["POST /auth/refreshtoken"] = MockResponse().setResponseCode(401)
            // Cleared so that single finds just this round's login request.
            TestServer.requests.clear()
            assertEquals(200, send())
            assertEquals("t3", AppStateManager.getToken())
            val login = TestServer.requests.single { it.path == "/auth/token" }
            val credentials = JSONObject(login.body.clone().readUtf8())
            // The login body carries the stored user name, password and realm.
            assertEquals("u p r", listOf("username", "password", "realm").joinToString(" ") { credentials.getString(it) })
            assertEquals("$path bearer t3", calls().last().substringBefore(" {"))

            // A refresh that fails otherwise gives up, and the caller gets the 401.
            expired.add("bearer t3")
            TestServer.answers["POST /auth/refreshtoken"] = MockResponse().setResponseCode(500)
            // A 500 on refresh triggers no login, so the original 401 reaches the caller.
            assertEquals(401, send())
        } finally {
            // Restored even when an assertion fails, or later tests would keep the 401 wrapper.
            TestServer.server.dispatcher = fleet
        }
    }

    @Test
    fun servicesPinTheKeyOfTheApiHost() {
        // A self-signed certificate for 127.0.0.1 that this JVM trusts, so only the pin can refuse it.
        val store = File(javaClass.getResource("/api-tls.p12")!!.toURI())
        val keys = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, "changeit".toCharArray()) } }
        val tls = SSLContext.getInstance("TLS").apply {
            init(KeyManagerFactory.getInstance("SunX509").apply { init(keys, "changeit".toCharArray()) }.keyManagers, null, null)
        }
        val api = MockWebServer().apply { useHttps(tls.socketFactory, false); enqueue(MockResponse()); start() }
        // The JVM trusts this store, so a rejection here can come only from pinning.
        System.setProperty("javax.net.ssl.trustStore", store.path)
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
        AppStateManager.saveApiUrl(api.url("/").toString())
        AppStateManager.saveApiToken("AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=")
        AppStateManager.saveToken("t1")
        try {
            BroadcastServices.Factory.create().sendGpsMessage("356938035643809", GpsDataPayload()).execute()
            fail("the API's key does not match the pin")
        } catch (e: SSLPeerUnverifiedException) {
            // OkHttp's pinning error opens with this line and then lists the pins.
            assertEquals("Certificate pinning failure!", e.message!!.lines().first())
        } finally {
            // Cleared so later tests go back to the default trust.
            System.clearProperty("javax.net.ssl.trustStore")
            System.clearProperty("javax.net.ssl.trustStorePassword")
            api.shutdown()
        }
    }
}
