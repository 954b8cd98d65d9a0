// Stand-in for io.realm.RealmConfiguration (Realm 4.x), not the Realm library: a name that selects
// the in-memory store, and the classes the configuration's modules allow.
package io.realm

import io.realm.annotations.RealmModule

class RealmConfiguration private constructor(
        internal val name: String,
        /** Empty: every class is allowed (no modules given). */
        internal val schema: Set<Class<*>>
) {
    internal fun checkSchema(clazz: Class<*>) {
        if (schema.isNotEmpty() && clazz !in schema)
            throw IllegalArgumentException("${clazz.simpleName} is not part of the schema for this Realm ($name)")
    }

    class Builder {
        private var name = "default.realm"
        private val classes = LinkedHashSet<Class<*>>()

        fun name(filename: String): Builder {
            require(filename.isNotEmpty()) { "A non-empty filename must be provided" }
            name = filename
            return this
        }

        fun modules(baseModule: Any, vararg additionalModules: Any): Builder {
            classes.clear()
            for (module in listOf(baseModule, *additionalModules)) {
                val annotation = module.javaClass.getAnnotation(RealmModule::class.java)
                        ?: throw IllegalArgumentException("${module.javaClass.name} is not a RealmModule")
                annotation.classes.forEach { classes.add(it.java) }
            }
            return this
        }

        /** Nothing is ever migrated in memory, so there is nothing to delete. */
        fun deleteRealmIfMigrationNeeded(): Builder = this

        fun build(): RealmConfiguration = RealmConfiguration(name, classes.toSet())
    }
}
