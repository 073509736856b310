// Stand-in for Realm's io.realm.RealmConfiguration: names a Realm and its schema (the classes listed
// by its @RealmModule modules). The in-memory stand-in keeps one store per configuration name.
package io.realm

import io.realm.annotations.RealmModule

class RealmConfiguration private constructor(
    internal val realmFileName: String,
    internal val schema: Set<Class<*>>?,
    internal val schemaVersion: Long,
    internal val encryptionKey: ByteArray?,
    internal val deleteRealmIfMigrationNeeded: Boolean,
    internal val compactOnLaunch: Boolean
) {
    internal fun hasInSchema(clazz: Class<*>): Boolean = schema == null || clazz in schema

    /**
     * Realm's builder throws when Realm.init has not run and resolves a file path. This one needs
     * no context, and the name only keys the in-memory store.
     */
    class Builder {
        private var fileName = DEFAULT_REALM_NAME
        private val modules = mutableListOf<Any>()
        private var schemaVersion = 0L
        private var key: ByteArray? = null
        private var deleteIfMigrationNeeded = false
        private var compact = false

        fun name(filename: String): Builder = apply {
            require(filename.isNotEmpty()) { "A non-empty filename must be provided" }
            fileName = filename
        }

        fun modules(baseModule: Any, vararg additionalModules: Any): Builder = apply {
            modules.clear()
            (listOf(baseModule) + additionalModules).forEach { module ->
                requireNotNull(module.javaClass.getAnnotation(RealmModule::class.java)) {
                    "${module.javaClass.name} is not a RealmModule. Add @RealmModule to the class definition."
                }
                modules += module
            }
        }

        fun schemaVersion(schemaVersion: Long): Builder = apply {
            require(schemaVersion >= 0) { "Realm schema version numbers must be 0 (zero) or higher. Yours was: $schemaVersion" }
            this.schemaVersion = schemaVersion
        }

        fun encryptionKey(key: ByteArray): Builder = apply {
            require(key.size == KEY_LENGTH) {
                "The provided key must be $KEY_LENGTH bytes. Yours was: ${key.size}"
            }
            // The key is only kept here: the in-memory store encrypts nothing, while Realm uses it
            // to encrypt the Realm file.
            this.key = key.copyOf()
        }

        fun deleteRealmIfMigrationNeeded(): Builder = apply { deleteIfMigrationNeeded = true }

        /**
         * The flag is stored but has no effect on the in-memory store, unlike Realm, which
         * compacts the file on open.
         */
        fun compactOnLaunch(): Builder = apply { compact = true }

        fun build(): RealmConfiguration {
            // Without modules every model class belongs to the schema.
            val schema = if (modules.isEmpty()) null else modules.flatMap { module ->
                module.javaClass.getAnnotation(RealmModule::class.java).classes.map { it.java }
            }.toSet()
            return RealmConfiguration(fileName, schema, schemaVersion, key, deleteIfMigrationNeeded, compact)
        }
    }

    companion object {
        const val DEFAULT_REALM_NAME = "default.realm"
        private const val KEY_LENGTH = 64
    }
}
