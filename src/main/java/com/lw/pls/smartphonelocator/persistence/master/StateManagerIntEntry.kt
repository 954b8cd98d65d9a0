package com.lw.pls.smartphonelocator.persistence.master

import io.realm.RealmObject

/**
 * A named int value kept by the state manager in Realm.
 */
open class StateManagerIntEntry : RealmObject() {
    var name: String? = null
    var value: Int = 0
}
