// Stand-in for Realm's annotations (io.realm.annotations), not the Realm library: kept at run time
// so the in-memory Realm stand-in (io.realm.Realm) reads them by reflection.
package io.realm.annotations

import kotlin.reflect.KClass

/** Names a configuration's entity classes; the in-memory stand-in does not read it. */
@Target(AnnotationTarget.CLASS)
annotation class RealmModule(val classes: Array<KClass<*>> = [])

/** The field insertOrUpdate matches on to replace a stored object. */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FIELD)
annotation class PrimaryKey

/** The field may not be null when the object is stored. */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FIELD)
annotation class Required
