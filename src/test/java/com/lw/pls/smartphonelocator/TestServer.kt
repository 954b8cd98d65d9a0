package com.lw.pls.smartphonelocator

import com.lw.pls.smartphonelocator.core.SecretKeysManager
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import javax.crypto.KeyGenerator

/**
 * The fleet API and Parse REST on one MockWebServer at 127.0.0.1. start() must run before the
 * app is created (a @BeforeClass), since Main reads the Parse address in onCreate. Answers are
 * looked up by "METHOD path" prefix; Parse installation calls get a saved installation by default.
 */
object TestServer {
    val server = MockWebServer()
    val requests = CopyOnWriteArrayList<RecordedRequest>()
    val answers = LinkedHashMap<String, MockResponse>()
    var installation = "{}"

    @JvmStatic
    fun start() {
        if (System.getProperty("parse.server") == null) {
            server.dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest): MockResponse {
                    requests.add(request)
                    val key = "${request.method} ${request.path}"
                    synchronized(answers) {
                        answers.entries.firstOrNull { key.startsWith(it.key) }?.let { return it.value }
                    }
                    if (request.path!!.startsWith("/parse/classes/_Installation")) {
                        val body = if (request.method == "GET") installation.dropLast(1).let { if (it == "{") "{" else "$it," } +
                                "\"objectId\":\"inst1\",\"updatedAt\":\"2020-01-01T00:00:00.000Z\"}"
                        else "{\"objectId\":\"inst1\",\"createdAt\":\"2020-01-01T00:00:00.000Z\",\"updatedAt\":\"2020-01-01T00:00:00.000Z\"}"
                        return json(200, body)
                    }
                    return MockResponse().setResponseCode(404)
                }
            }
            server.start()
            val config = File.createTempFile("remote-config", ".json")
            config.writeText("{\"smartphonelocator_api_url\":\"${server.url("/")}\",\"smartphonelocator_api_name\":\"u\"," +
                    "\"smartphonelocator_api_password\":\"p\",\"smartphonelocator_product_realm_model\":\"r\"," +
                    "\"smartphonelocator_api_token\":\"AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=\"," +
                    "\"smartphonelocator_parse_live_query_url\":\"ws://${server.hostName}:${server.port}/parse\"}")
            System.setProperty("remoteconfig.file", config.path)
            System.setProperty("parse.server", server.url("/parse").toString())
        }
    }

    /** Answers requests whose "METHOD path" starts with [key]. */
    fun answer(key: String, code: Int, body: String = "{}") = synchronized(answers) {
        answers[key] = json(code, body)
    }

    fun json(code: Int, body: String): MockResponse =
            MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body)

    /**
     * Clears answers and recorded requests between tests. Each test's Main empties the store as a
     * fresh install, but SecretKeysManager made its key and IV once per JVM: save fresh ones.
     */
    fun reset() {
        SecretKeysManager.saveSecretKey(KeyGenerator.getInstance("AES").apply { init(256) }.generateKey())
        SecretKeysManager.saveInitializationVector(ByteArray(12) { it.toByte() })
        synchronized(answers) { answers.clear() }
        requests.clear()
        installation = "{}"
    }
}
