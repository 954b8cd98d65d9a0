/*
 * Realm row holding one named Float; its required primary-key name permits one row per name.
 */
package com.lw.pls.smartphonelocator.persistence.master

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import io.realm.annotations.Required

open class StateManagerFloatEntry : RealmObject() {
    @PrimaryKey
    @Required
    var name: String? = null
    var value: Float = 0f
}
