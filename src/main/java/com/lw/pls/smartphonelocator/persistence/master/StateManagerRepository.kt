/*
 * Stores named scalar settings in the default Realm, using one entry class per value type and a
 * name that identifies each entry. Every setter builds an unmanaged entry, upserts it in its own
 * write transaction and closes the Realm. Every getter takes the first entry with a matching name,
 * copies its value out and closes the Realm. Nothing is cached between calls, and a missing name
 * falls back to a type default or to a default the caller supplies.
 */
package com.lw.pls.smartphonelocator.persistence.master

import io.realm.Realm
import io.realm.annotations.RealmModule

object StateManagerRepository {

    /**
     * Returns the object itself so writes can be chained, e.g. setInt("a", 1).setBool("b", true);
     * each call commits in a separate transaction, so a chain is not applied atomically.
     */
    fun setInt(name: String, value: Int): StateManagerRepository {
        val entry = StateManagerIntEntry()
        entry.name = name
        entry.value = value
        // Realm must already be initialised for getDefaultInstance to succeed; the instance is
        // opened per call and released after the write.
        val realm = Realm.getDefaultInstance()
        realm.executeTransaction {
            // insertOrUpdate copies the unmanaged entry into Realm and replaces an existing row
            // with the same primary key instead of adding a second one.
            it.insertOrUpdate(entry)
        }
        realm.close()
        return this
    }

    fun getInt(name: String): Int {
        val realm = Realm.getDefaultInstance()
        val entry = realm.where(StateManagerIntEntry::class.java)
                .equalTo("name", name)
                .findFirst()
        // The value is copied out before close because a managed object can't be read once its
        // Realm is closed; with no matching name the result is 0, the same as a stored 0.
        val ret = entry?.value ?: 0
        realm.close()
        return ret
    }

    /**
     * Use this overload when 0 is a meaningful stored value: getInt("x", -1) returns -1 only if no
     * entry named "x" exists.
     */
    fun getInt(name: String, default: Int): Int {
        val realm = Realm.getDefaultInstance()
        val entry = realm.where(StateManagerIntEntry::class.java)
                .equalTo("name", name)
                .findFirst()
        val ret = entry?.value ?: default
        realm.close()
        return ret
    }

    fun setLong(name: String, value: Long): StateManagerRepository {
        val entry = StateManagerLongEntry()
        entry.name = name
        entry.value = value
        val realm = Realm.getDefaultInstance()
        realm.executeTransaction {
            it.insertOrUpdate(entry)
        }
        realm.close()
        return this
    }

    fun getLong(name: String): Long {
        val realm = Realm.getDefaultInstance()
        val entry = realm.where(StateManagerLongEntry::class.java)
                .equalTo("name", name)
                .findFirst()
        val ret = entry?.value ?: 0L
        realm.close()
        return ret
    }

    /**
     * Same lookup as getLong above, but an absent name returns the given default, so getLong("t",
     * -1L) tells a missing entry apart from a stored 0L.
     */
    fun getLong(name: String, default: Long): Long {
        val realm = Realm.getDefaultInstance()
        val entry = realm.where(StateManagerLongEntry::class.java)
                .equalTo("name", name)
                .findFirst()
        val ret = entry?.value ?: default
        realm.close()
        return ret
    }

    fun setString(name: String, value: String): StateManagerRepository {
        val entry = StateManagerStringEntry()
        entry.name = name
        entry.value = value
        val realm = Realm.getDefaultInstance()
        realm.executeTransaction {
            it.insertOrUpdate(entry)
        }
        realm.close()
        return this
    }

    fun getString(name: String): String {
        val realm = Realm.getDefaultInstance()
        val entry = realm.where(StateManagerStringEntry::class.java)
                .equalTo("name", name)
                .findFirst()
        val ret = entry?.value ?: ""
        realm.close()
        return ret
    }

    fun setDouble(name: String, value: Double): StateManagerRepository {
        val entry = StateManagerDoubleEntry()
        entry.name = name
        entry.value = value
        val realm = Realm.getDefaultInstance()
        realm.executeTransaction {
            it.insertOrUpdate(entry)
        }
        realm.close()
        return this
    }

    /**
     * Double and Float have no overload that takes a default, so a missing name always reads as
     * 0.0 or 0.0f.
     */
    fun getDouble(name: String): Double {
        val realm = Realm.getDefaultInstance()
        val entry = realm.where(StateManagerDoubleEntry::class.java)
                .equalTo("name", name)
                .findFirst()
        val ret = entry?.value ?: 0.0
        realm.close()
        return ret
    }

    fun setFloat(name: String, value: Float): StateManagerRepository {
        val entry = StateManagerFloatEntry()
        entry.name = name
        entry.value = value
        val realm = Realm.getDefaultInstance()
        realm.executeTransaction {
            it.insertOrUpdate(entry)
        }
        realm.close()
        return this
    }

    fun getFloat(name: String): Float {
        val realm = Realm.getDefaultInstance()
        val entry = realm.where(StateManagerFloatEntry::class.java)
                .equalTo("name", name)
                .findFirst()
        val ret = entry?.value ?: 0.0f
        realm.close()
        return ret
    }

    fun setBool(name: String, value: Boolean): StateManagerRepository {
        val entry = StateManagerBoolEntry()
        entry.name = name
        entry.value = value
        val realm = Realm.getDefaultInstance()
        realm.executeTransaction {
            it.insertOrUpdate(entry)
        }
        realm.close()
        return this
    }

    fun getBool(name: String): Boolean {
        val realm = Realm.getDefaultInstance()
        val entry = realm.where(StateManagerBoolEntry::class.java)
                .equalTo("name", name)
                .findFirst()
        // A missing Boolean entry reads as false; call the overload below when absence must map to
        // true.
        val ret = entry?.value ?: false
        realm.close()
        return ret
    }

    fun getBool(name: String, default: Boolean): Boolean {
        val realm = Realm.getDefaultInstance()
        val entry = realm.where(StateManagerBoolEntry::class.java)
                .equalTo("name", name)
                .findFirst()
        val ret = entry?.value ?: default
        realm.close()
        return ret
    }

    // Realm module grouping the state manager entry classes
    @RealmModule(classes = arrayOf(
            StateManagerBoolEntry::class,
            StateManagerDoubleEntry::class,
            StateManagerFloatEntry::class,
            StateManagerIntEntry::class,
            StateManagerLongEntry::class,
            StateManagerStringEntry::class
    ))
    /**
     * The module's classes are the six entry types that this object reads and writes.
     */
    class StateManagerModule
}
