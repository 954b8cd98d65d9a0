package com.lw.pls.smartphonelocator.persistence.master

import io.realm.RealmObject

/**
 * A named long value kept by the state manager in Realm.
 */
open class StateManagerLongEntry : RealmObject() {
    var name: String? = null
    var value: Long = 0L
}
