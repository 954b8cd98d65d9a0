/*
 * Checks that LoggingSystemRepository writes entries into Realm files named log.<index>.realm,
 * switching to the other file once the current one holds 501 entries and clearing the file it
 * switches away from. When Parse logging is on, the full file is uploaded to the Parse Log class,
 * as single saves or batches of 50. entries counts the rows in one file, and uploaded collects
 * every Log object Parse received.
 */
package com.lw.pls.smartphonelocator.persistence.log

import com.lw.pls.smartphonelocator.TestServer
import com.lw.pls.smartphonelocator.core.AppStateManager
import com.lw.pls.smartphonelocator.core.AppTestBase
import com.lw.pls.smartphonelocator.ui.activation.until
import io.realm.Realm
import io.realm.RealmConfiguration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test

class LoggingSystemRepositoryTest : AppTestBase() {

    /**
     * Opens and closes the file's Realm on each call, so counts read whatever the repository has
     * written so far.
     */
    private fun entries(index: Int) = Realm.getInstance(RealmConfiguration.Builder().name("log.$index.realm").build())
            .let { realm -> realm.where(LogEntry::class.java).count().also { realm.close() } }

    /** The Log objects Parse received, single saves and batches of 50 alike. */
    private fun uploaded() = TestServer.requests.flatMap { request ->
        val body = request.body.clone().readUtf8()
        when (request.path) {
            "/parse/classes/Log" -> listOf(JSONObject(body))
            "/parse/batch" -> JSONObject(body).getJSONArray("requests").let { a -> List(a.length()) { a.getJSONObject(it).getJSONObject("body") } }
            else -> emptyList()
        }
    }

    @Test
    fun fileRotatesPast500EntriesAndIsUploadedToParseLogOnlyWhenEnabled() {
        val saved = "{\"objectId\":\"l1\",\"createdAt\":\"2020-01-01T00:00:00.000Z\"}"
        TestServer.answers["POST /parse/classes/Log"] = TestServer.json(201, saved)
        // Fifty success entries, one for each request of a full batch.
        TestServer.answers["POST /parse/batch"] = TestServer.json(200, List(50) { "{\"success\":$saved}" }.toString())
        AppStateManager.saveImei("356938035643809")

        // 501 entries still fit file 0, so the index stays 0; b0, the 502nd, switches to file 1.
        repeat(501) { LoggingSystemRepository.log("a", "a$it") }
        assertEquals(0, AppStateManager.getCurrentLogIndex())
        LoggingSystemRepository.log("b", "b0")
        assertEquals(1, AppStateManager.getCurrentLogIndex())
        // After the switch file 0 is empty and file 1 holds only b0.
        assertEquals(0L to 1L, entries(0) to entries(1))

        AppStateManager.enableParseLogging()
        (1..500).forEach { LoggingSystemRepository.log("b", "b$it") }
        // b0 to b500 make 501 entries in file 1, so c0 switches back to file 0, and with logging
        // enabled the full file goes to Parse.
        LoggingSystemRepository.log("c", "c0")
        assertEquals(0, AppStateManager.getCurrentLogIndex())
        assertEquals(1L to 0L, entries(0) to entries(1))

        // The uploads run on other threads, so the test waits until all 501 have arrived.
        until { uploaded().size >= 501 }
        val logs = uploaded()
        // Compared as sets, since single saves and batches may arrive in any order.
        assertEquals((0..500).map { "b$it" }.toSet(), logs.map { it.getString("message") }.toSet())
        assertEquals("356938035643809", logs[0].getString("imei"))
    }
}
