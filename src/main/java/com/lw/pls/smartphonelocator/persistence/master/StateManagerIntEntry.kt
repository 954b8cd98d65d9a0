/*
 * Realm row holding one named Int; its required primary-key name permits one row per name.
 */
package com.lw.pls.smartphonelocator.persistence.master

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import io.realm.annotations.Required

open class StateManagerIntEntry : RealmObject() {
    @PrimaryKey
    @Required
    var name: String? = null
    var value: Int = 0
}
