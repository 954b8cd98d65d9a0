// Stand-in for io.realm.Realm (Realm 4.x Java API as this app calls it), not the Realm library:
// objects are kept in memory, one store per configuration name, all emptied by Realm.init; nothing
// is written to disk. Stored objects are copies (insert leaves the caller's object unmanaged).
package io.realm

import android.content.Context
import io.realm.annotations.PrimaryKey
import io.realm.annotations.Required
import java.lang.reflect.Field
import java.lang.reflect.Modifier
import java.util.concurrent.locks.ReentrantLock

/**
 * Each instance reads and writes the in-memory store shared by all instances of its configuration
 * name, and a write transaction holds that store's lock until commit or rollback. Unlike Realm,
 * which hands out a cached, reference-counted instance per thread and configuration, getInstance
 * builds a new one on every call.
 */
class Realm private constructor(private val configuration: RealmConfiguration) {
    internal val store: RealmStore = RealmStore.of(configuration.name)
    private var closed = false
    private var inTransaction = false

    fun interface Transaction {
        fun execute(realm: Realm)
    }

    /** Runs the transaction in a write transaction; an exception cancels it and is rethrown. */
    fun executeTransaction(transaction: Transaction) {
        beginTransaction()
        try {
            transaction.execute(this)
        } catch (e: Throwable) {
            cancelTransaction()
            throw e
        }
        commitTransaction()
    }

    fun beginTransaction() {
        checkOpen()
        check(!inTransaction) { "The Realm is already in a write transaction" }
        store.begin()
        inTransaction = true
    }

    fun commitTransaction() {
        check(inTransaction) { "Changing Realm data can only be done from inside a transaction" }
        inTransaction = false
        store.commit()
    }

    private fun cancelTransaction() {
        if (inTransaction) {
            inTransaction = false
            store.rollback()
        }
    }

    fun insert(obj: RealmObject) {
        val copy = storableCopy(obj)
        store.write { objects -> objects.add(copy); copy.store = store }
    }

    /** Replaces the stored object of the same class with an equal @PrimaryKey value, else adds. */
    fun insertOrUpdate(obj: RealmObject) {
        val copy = storableCopy(obj)
        val key = fieldsOf(copy.javaClass).firstOrNull { it.isAnnotationPresent(PrimaryKey::class.java) }
        store.write { objects ->
            val index = if (key == null) -1 else objects.indexOfFirst {
                it.javaClass == copy.javaClass && key.get(it) == key.get(copy)
            }
            if (index < 0) objects.add(copy) else objects.set(index, copy).store = null
            copy.store = store
        }
    }

    fun <E : RealmObject> where(clazz: Class<E>): RealmQuery<E> {
        checkOpen()
        return RealmQuery(store, clazz)
    }

    fun deleteAll() {
        checkOpen()
        store.write { objects -> objects.forEach { it.store = null }; objects.clear() }
    }

    /** A write transaction still open is cancelled. */
    fun close() {
        if (closed) return
        cancelTransaction()
        closed = true
    }

    /**
     * Only closing is checked; Realm also throws when an instance is used from a thread other than
     * the one that opened it.
     */
    private fun checkOpen() = check(!closed) { "This Realm instance has already been closed" }

    private fun storableCopy(obj: RealmObject): RealmObject {
        checkOpen()
        val copy = obj.javaClass.getDeclaredConstructor().also { it.isAccessible = true }.newInstance()
        for (field in fieldsOf(obj.javaClass)) {
            val value = field.get(obj)
            if (value == null && field.isAnnotationPresent(Required::class.java))
                throw IllegalArgumentException("Field '${field.name}' of ${obj.javaClass.simpleName} is @Required and is null")
            field.set(copy, value)
        }
        return copy
    }

    companion object {
        @Volatile
        private var defaultConfiguration: RealmConfiguration? = null

        /** Empties every store and sets the default configuration ("default.realm", all classes). */
        @JvmStatic
        @Suppress("UNUSED_PARAMETER")
        fun init(context: Context) {
            RealmStore.clearAll()
            defaultConfiguration = RealmConfiguration.Builder().build()
        }

        @JvmStatic
        fun setDefaultConfiguration(configuration: RealmConfiguration) {
            defaultConfiguration = configuration
        }

        @JvmStatic
        fun getDefaultConfiguration(): RealmConfiguration? = defaultConfiguration

        @JvmStatic
        fun getDefaultInstance(): Realm = getInstance(defaultConfiguration
                ?: throw IllegalStateException("Call Realm.init(Context) before creating a Realm instance"))

        @JvmStatic
        fun getInstance(configuration: RealmConfiguration): Realm {
            checkNotNull(defaultConfiguration) { "Call Realm.init(Context) before creating a Realm instance" }
            return Realm(configuration)
        }

        /** Trims the store's storage. */
        @JvmStatic
        fun compactRealm(configuration: RealmConfiguration?): Boolean {
            // Always true here; Realm compacts the file on disk and returns false when a file
            // operation fails.
            configuration?.let { RealmStore.of(it.name).trim() }
            return true
        }

        /** The instance fields of an entity class and its superclasses below RealmObject. */
        internal fun fieldsOf(clazz: Class<*>): List<Field> {
            val fields = ArrayList<Field>()
            var c: Class<*>? = clazz
            while (c != null && c != RealmObject::class.java && c != Any::class.java) {
                c.declaredFields.filterTo(fields) { !Modifier.isStatic(it.modifiers) && !it.isSynthetic }
                c = c.superclass
            }
            fields.forEach { it.isAccessible = true }
            return fields
        }

        internal fun fieldOf(clazz: Class<*>, name: String): Field = fieldsOf(clazz).firstOrNull { it.name == name }
                ?: throw IllegalArgumentException("Invalid field name: '$name' in ${clazz.simpleName}")
    }
}

/** The objects of one configuration name; writes only under its write lock (a transaction). */
internal class RealmStore {
    private val objects = ArrayList<RealmObject>()
    private val writeLock = ReentrantLock()
    private var backup: List<RealmObject>? = null

    fun snapshot(): List<RealmObject> = synchronized(objects) { ArrayList(objects) }

    fun begin() {
        writeLock.lock()
        backup = snapshot()
    }

    fun commit() {
        backup = null
        writeLock.unlock()
    }

    fun rollback() {
        val saved = backup ?: emptyList()
        synchronized(objects) {
            objects.forEach { it.store = null }
            objects.clear()
            objects.addAll(saved)
            objects.forEach { it.store = this }
        }
        backup = null
        writeLock.unlock()
    }

    fun write(change: (MutableList<RealmObject>) -> Unit) {
        check(writeLock.isHeldByCurrentThread) { "Cannot modify managed objects outside of a write transaction" }
        synchronized(objects) { change(objects) }
    }

    fun trim() = synchronized(objects) { objects.trimToSize() }

    companion object {
        private val stores = HashMap<String, RealmStore>()

        fun of(name: String): RealmStore = synchronized(stores) { stores.getOrPut(name) { RealmStore() } }

        fun clearAll() = synchronized(stores) { stores.clear() }
    }
}
