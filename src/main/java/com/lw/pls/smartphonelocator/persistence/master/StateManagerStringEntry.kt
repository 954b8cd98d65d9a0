/*
 * Realm entry for one named String setting; name is the primary key, and both fields are required
 * non-null.
 */
package com.lw.pls.smartphonelocator.persistence.master

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import io.realm.annotations.Required

open class StateManagerStringEntry: RealmObject() {

    @PrimaryKey
    @Required
    var name: String? = null

    @Required
    var value: String? = null
}
