// Stand-in for Realm's io.realm.Realm (whose runtime needs a native library a JVM cannot load):
// init / default configuration / instances, queries, createObject, copyFromRealm and write
// transactions over the process-wide in-memory RealmStore of the configuration.
package io.realm

import android.content.Context
import java.io.Closeable

class Realm private constructor(private val store: RealmStore) : Closeable {
    private var closed = false

    internal val configuration: RealmConfiguration get() = store.configuration

    fun <E : RealmObject> where(clazz: Class<E>): RealmQuery<E> {
        store()
        return RealmQuery(this, clazz)
    }

    fun <E : RealmObject> createObject(clazz: Class<E>, primaryKeyValue: Any?): E = store().createObject(clazz, primaryKeyValue)

    fun <E : RealmObject> copyFromRealm(realmObject: E): E = store().copyFromRealm(realmObject)

    fun <E : RealmObject> copyFromRealm(realmObjects: Iterable<E>): List<E> {
        val copies = java.util.IdentityHashMap<Any, Any>()
        return realmObjects.map { store().copyFromRealm(it, copies) }
    }

    /**
     * Runs the transaction and commits it; when it throws, every change it made is undone and the
     * exception is rethrown.
     */
    fun executeTransaction(transaction: Transaction) {
        store().transaction { transaction.execute(this) }
    }

    override fun close() {
        closed = true
    }

    internal fun store(): RealmStore {
        check(!closed) { "This Realm instance has already been closed, making it unusable." }
        return store
    }

    fun interface Transaction {
        fun execute(realm: Realm)
    }

    companion object {
        @Volatile
        private var applicationContext: Context? = null

        @Volatile
        private var defaultConfiguration: RealmConfiguration? = null

        @JvmStatic
        fun init(context: Context) {
            if (applicationContext == null) {
                applicationContext = context.applicationContext ?: context
                defaultConfiguration = RealmConfiguration.Builder().build()
            }
        }

        @JvmStatic
        fun setDefaultConfiguration(configuration: RealmConfiguration) {
            checkNotNull(applicationContext) { "Call `Realm.init(Context)` before calling this method." }
            defaultConfiguration = configuration
        }

        @JvmStatic
        fun getDefaultInstance(): Realm {
            val configuration = checkNotNull(defaultConfiguration) {
                "Call `Realm.init(Context)` before calling this method."
            }
            return getInstance(configuration)
        }

        @JvmStatic
        internal fun getInstance(configuration: RealmConfiguration): Realm = Realm(RealmStore.of(configuration))
    }
}
