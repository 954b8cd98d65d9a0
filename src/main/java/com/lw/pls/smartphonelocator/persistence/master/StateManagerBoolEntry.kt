package com.lw.pls.smartphonelocator.persistence.master

import io.realm.RealmObject

/**
 * A named boolean value kept by the state manager in Realm.
 */
open class StateManagerBoolEntry : RealmObject() {
    var name: String? = null
    var value: Boolean = false
}
