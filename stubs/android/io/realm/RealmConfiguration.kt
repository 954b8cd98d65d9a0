// Stand-in for io.realm.RealmConfiguration (Realm 4.x), not the Realm library: a name that selects
// the in-memory store.
package io.realm

class RealmConfiguration private constructor(internal val name: String) {
    class Builder {
        private var name = "default.realm"

        fun name(filename: String): Builder {
            name = filename
            return this
        }

        /** Every class may be stored in any configuration, so the modules are not kept. */
        @Suppress("UNUSED_PARAMETER")
        fun modules(baseModule: Any, vararg additionalModules: Any): Builder = this

        /** Nothing is ever migrated in memory, so there is nothing to delete. */
        fun deleteRealmIfMigrationNeeded(): Builder = this

        fun build(): RealmConfiguration = RealmConfiguration(name)
    }
}
