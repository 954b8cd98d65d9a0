/*
 * Checks the Realm-backed queue in queue.realm: first in, first out, capped at 4000 messages by
 * dropping the oldest, with peek leaving the head in place and deleteAll emptying it.
 */
package com.lw.pls.smartphonelocator.persistence.queue

import com.lw.pls.smartphonelocator.core.AppTestBase
import io.realm.Realm
import io.realm.RealmConfiguration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class QueuingSystemRepositoryTest : AppTestBase() {

    @Test
    fun queueIsFirstInFirstOutAndHoldsAtMost4000Messages() {
        // 4001 messages, one over the cap, so m0 is dropped.
        repeat(4001) { i -> QueuingSystemRepository.enqueue(QueueMessage().apply { jsonString = "m$i" }) }

        val realm = Realm.getInstance(RealmConfiguration.Builder().name("queue.realm").build())
        assertEquals(4000L, realm.where(QueueMessage::class.java).count())
        assertEquals(1L, realm.where(QueueMessage::class.java).equalTo("jsonString", "m4000").count())
        realm.close()
        // Past the cap the oldest message is dropped; the newest stays.
        assertEquals("m1", QueuingSystemRepository.receive()!!.jsonString)
        // peek does not remove, so the next receive returns the same m2.
        assertEquals("m2", QueuingSystemRepository.peek()!!.jsonString)
        assertEquals("m2", QueuingSystemRepository.receive()!!.jsonString)

        QueuingSystemRepository.deleteAll()
        assertTrue(QueuingSystemRepository.isEmpty())
        // An empty queue gives null from receive rather than throwing.
        assertNull(QueuingSystemRepository.receive())
    }
}
