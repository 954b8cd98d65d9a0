/*
 * Persistable queue entry holding JSON text, a type code and a creation timestamp in epoch
 * milliseconds.
 */
package com.lw.pls.smartphonelocator.persistence.queue

import io.realm.RealmObject

import java.io.Serializable
import java.util.Date

/**
 * Message to persist in a queue
 */
open class QueueMessage(

): RealmObject(), Serializable {

    private var entryTimeAsEpoch: Long? = 0L
    var jsonString: String? = null
    var messageType: Int? = 1

    init {
        entryTimeAsEpoch = Date().time
    }


    fun clone(): QueueMessage {
        val copiedMessage = QueueMessage()
        // Overwrites the fresh timestamp the constructor just set, so the detached copy keeps its
        // original place in time order.
        copiedMessage.entryTimeAsEpoch = entryTimeAsEpoch
        copiedMessage.jsonString = jsonString
        copiedMessage.messageType = messageType

        return copiedMessage
    }
}
