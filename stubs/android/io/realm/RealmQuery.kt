// Stand-in for io.realm.RealmQuery and io.realm.RealmResults (Realm 4.x), not the Realm library:
// queries filter the in-memory store by reflection on the entity's fields (private ones too);
// results are a snapshot list of the stored objects themselves.
package io.realm

import java.util.Collections
import java.util.IdentityHashMap

class RealmQuery<E : RealmObject> internal constructor(
        private val store: RealmStore,
        private val clazz: Class<E>
) {
    private val conditions = ArrayList<(E) -> Boolean>()

    /** Matches when the field equals the value, or its toString() does (non-String fields). */
    fun equalTo(fieldName: String, value: String?): RealmQuery<E> {
        val field = Realm.fieldOf(clazz, fieldName)
        conditions.add { val v = field.get(it); v == value || (v != null && v.toString() == value) }
        return this
    }

    fun findAll(): RealmResults<E> = RealmResults(store, matching())

    /** Ascending by the named field, nulls first; equal values keep their insertion order. */
    fun findAllSorted(fieldName: String): RealmResults<E> {
        val field = Realm.fieldOf(clazz, fieldName)
        @Suppress("UNCHECKED_CAST")
        return RealmResults(store, matching().sortedWith { a, b ->
            compareValues(field.get(a) as Comparable<Any>?, field.get(b) as Comparable<Any>?)
        })
    }

    fun findFirst(): E? = matching().firstOrNull()

    fun count(): Long = matching().size.toLong()

    private fun matching(): List<E> = store.snapshot()
            .filter { it.javaClass == clazz }
            .map { clazz.cast(it) }
            .filter { e -> conditions.all { it(e) } }
}

class RealmResults<E : RealmObject> internal constructor(
        private val store: RealmStore,
        private val items: List<E>
) : AbstractList<E>() {
    override val size: Int get() = items.size

    override fun get(index: Int): E = items[index]

    fun first(): E? = if (items.isEmpty()) throw IndexOutOfBoundsException("No results") else items[0]

    fun last(): E? = if (items.isEmpty()) throw IndexOutOfBoundsException("No results") else items[items.size - 1]

    /** Removes these objects from the store; only inside a write transaction. */
    fun deleteAllFromRealm(): Boolean {
        if (items.isEmpty()) return false
        val doomed = Collections.newSetFromMap(IdentityHashMap<RealmObject, Boolean>()).apply { addAll(items) }
        store.write { objects -> objects.removeIf { it in doomed } }
        items.forEach { it.store = null }
        return true
    }
}
