// Stand-in for io.realm.RealmObject (Realm 4.x), not the Realm library: the base of the app's
// entities; an object found through a query knows the in-memory store it is kept in.
package io.realm

open class RealmObject {
    /** The store holding this very object, or null while it is not stored. */
    @Transient
    internal var store: RealmStore? = null

    /** Removes this stored object from its Realm; only inside a write transaction. */
    fun deleteFromRealm() {
        val owner = store ?: throw IllegalStateException("This object is not managed by a Realm")
        owner.write { objects -> objects.removeIf { it === this } }
        store = null
    }
}
