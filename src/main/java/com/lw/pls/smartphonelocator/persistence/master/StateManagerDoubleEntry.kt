package com.lw.pls.smartphonelocator.persistence.master

import io.realm.RealmObject

/**
 * A named double value kept by the state manager in Realm.
 */
open class StateManagerDoubleEntry : RealmObject() {
    var name: String? = null
    var value: Double = 0.0
}
