/*
 * Realm row holding one named Double; its required primary-key name permits one row per name.
 */
package com.lw.pls.smartphonelocator.persistence.master

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import io.realm.annotations.Required

open class StateManagerDoubleEntry : RealmObject() {
    @PrimaryKey
    @Required
    var name: String? = null
    var value: Double = 0.0
}
