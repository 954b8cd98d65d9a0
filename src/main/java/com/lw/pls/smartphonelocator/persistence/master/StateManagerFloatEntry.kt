package com.lw.pls.smartphonelocator.persistence.master

import io.realm.RealmObject

/**
 * A named float value kept by the state manager in Realm.
 */
open class StateManagerFloatEntry : RealmObject() {
    var name: String? = null
    var value: Float = 0f
}
