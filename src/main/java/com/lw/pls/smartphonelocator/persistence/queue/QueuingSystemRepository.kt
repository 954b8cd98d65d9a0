package com.lw.pls.smartphonelocator.persistence.queue

import com.lw.pls.smartphonelocator.core.Settings

import io.realm.Realm
import io.realm.RealmConfiguration
import io.realm.annotations.RealmModule

/**
 * QueuingSystemRepository: DAO de QueueMessage
 */
object QueuingSystemRepository {

    /**
     * Separate file from the default Realm; a schema change wipes all queued messages instead of
     * migrating them.
     */
    private val config = RealmConfiguration.Builder()
            .name("queue.realm")
            .modules(QueuingSystemModule())
            .deleteRealmIfMigrationNeeded()
            .build()

    fun enqueue(message: QueueMessage) {
        val realm = Realm.getInstance(config)

        // insert() stores a copy and leaves the passed object unmanaged.
        realm.executeTransaction{
            it.insert(message)
        }

        realm.close()

        // Trimming runs after the insert, so the count can briefly be one over the limit.
        if(hasReachedBufferLimit())
        {
            removeOldestMessage()
        }

    }

    /**
     * Devuelve true si no hay mensajes encolados,
     * de lo contrario false
     */
    fun isEmpty(): Boolean {
        val realm = Realm.getInstance(config)
        val isEmpty = realm.where(QueueMessage::class.java).findAll().count() == 0
        realm.close()

        return isEmpty
    }

    /**
     * Obtiene el siguiente mensaje en la cola y lo borra
     */
    fun receive(): QueueMessage? {
        // The copy is taken before deleting, because the stored object is gone once deleted.
        val clonedMessage = peek()

        clonedMessage?.let{
            delete()
        }

        return clonedMessage
    }

    /**
     * Returns a detached copy of the next message without removing it
     */
    fun peek(): QueueMessage? {


        val realm = Realm.getInstance(config)
        val queue = realm.where(QueueMessage::class.java).findAllSorted("entryTimeAsEpoch")

        // Managed objects are unusable after realm.close(), so a detached clone is returned.
        val clonedQueuedMessage = if(queue.count() == 0) null else queue.first()!!.clone()

        realm.close()

        return clonedQueuedMessage
    }

    /**
     * Deletes the next element on the queue
     */
    private fun delete() {

        val realm = Realm.getInstance(config)
        val queue = realm.where(QueueMessage::class.java).findAllSorted("entryTimeAsEpoch")
        realm.beginTransaction()
        queue.first()!!.deleteFromRealm()
        realm.commitTransaction()
        realm.close()

        // compactRealm does nothing while an instance of that configuration is open, so it runs
        // after close.
        Realm.compactRealm(config);
        Realm.compactRealm(Realm.getDefaultConfiguration());
    }

    /**
     * Deletes all queue
     */
    fun deleteAll() {

        val realm = Realm.getInstance(config)
        val queue = realm.where(QueueMessage::class.java).findAll()
        realm.executeTransaction {
            queue.deleteAllFromRealm()
        }
        realm.close()

        Realm.compactRealm(config);
        Realm.compactRealm(Realm.getDefaultConfiguration());
    }

    /**
     * Deletes last message on the queue
     */
    private fun deleteLast() {

        val realm = Realm.getInstance(config)
        val queue = realm.where(QueueMessage::class.java).findAllSorted("entryTimeAsEpoch")
        realm.beginTransaction()
        // Removes the entry with the largest entryTimeAsEpoch.
        queue.last()!!.deleteFromRealm()
        realm.commitTransaction()
        realm.close()

        Realm.compactRealm(config);
        Realm.compactRealm(Realm.getDefaultConfiguration());
    }

    /**
     * Checks if the buffer limit has been reached
     */
    private fun hasReachedBufferLimit() : Boolean {
        val realm = Realm.getInstance(config)
        // Strictly greater, so the queue may hold exactly maximumQueueLength messages.
        val hasReachedBufferLimit = realm.where(QueueMessage::class.java).findAll().count() > Settings.getMaximumQueueLength()
        realm.close()

        return hasReachedBufferLimit
    }

    /**
     * Trims the queue down to the maximum length, dropping messages from its head
     */
    private fun removeOldestMessage() {
        val realm = Realm.getInstance(config)
        // Counted once and decremented locally; with a limit of 100 and 101 stored, one delete
        // runs.
        var length = realm.where(QueueMessage::class.java).findAll().count()
        while (length > Settings.getMaximumQueueLength()) {
            delete()
            --length
        }
        realm.close()
    }

    @RealmModule(classes = [QueueMessage::class])
    class QueuingSystemModule
}
