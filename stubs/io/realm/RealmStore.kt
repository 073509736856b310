// Part of the Realm stand-in (io.realm): the in-memory storage behind one RealmConfiguration, in
// place of Realm's native storage engine (which a JVM cannot load). It keeps the managed objects
// per class for the whole process, copies objects in and out, deletes them (with their links) and
// runs write transactions, rolling back every change when a transaction throws.
package io.realm

import java.util.Date
import java.util.IdentityHashMap
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

internal class RealmStore private constructor(val configuration: RealmConfiguration) {
    private val lock = ReentrantLock()
    private val tables = LinkedHashMap<Class<*>, MutableList<RealmObject>>()
    private var snapshot: Snapshot? = null

    val isInTransaction: Boolean get() = lock.isHeldByCurrentThread && snapshot != null

    @Suppress("UNCHECKED_CAST")
    fun <E : RealmObject> find(clazz: Class<E>, test: (E) -> Boolean): MutableList<E> = lock.withLock {
        checkInSchema(clazz)
        (tables[clazz].orEmpty() as List<E>).filterTo(mutableListOf(), test)
    }

    fun <E : RealmObject> createObject(clazz: Class<E>, primaryKeyValue: Any?): E = lock.withLock {
        checkInTransaction()
        checkInSchema(clazz)
        val keyField = ModelFields.primaryKey(clazz)
            ?: throw IllegalStateException("${clazz.simpleName} does not have a primary key.")
        val key = convertKey(primaryKeyValue, keyField.type)
        checkKeyIsFree(clazz, key)
        ModelFields.newInstance(clazz).also { obj ->
            keyField.set(obj, key)
            manage(obj)
        }
    }

    /** Copies an unmanaged object (and the unmanaged objects it links to) into this store. */
    fun copyToRealm(obj: RealmObject, copies: IdentityHashMap<Any, Any> = IdentityHashMap()): RealmObject = lock.withLock {
        if (obj.store === this) return obj
        copies[obj]?.let { return it as RealmObject }
        checkInTransaction()
        checkInSchema(obj.javaClass)
        ModelFields.primaryKey(obj.javaClass)?.let { checkKeyIsFree(obj.javaClass, it.get(obj)) }
        val copy = ModelFields.newInstance(obj.javaClass)
        copies[obj] = copy
        copyFields(obj, copy) { copyToRealm(it, copies) }
        manage(copy)
        copy
    }

    /** A detached deep copy of a managed object: later changes to either side stay apart. */
    fun <E : RealmObject> copyFromRealm(obj: E, copies: IdentityHashMap<Any, Any> = IdentityHashMap()): E = lock.withLock {
        require(obj.store === this) { "Only valid managed objects can be copied from Realm." }
        @Suppress("UNCHECKED_CAST")
        copies[obj]?.let { return it as E }
        val copy = ModelFields.newInstance(obj.javaClass)
        copies[obj] = copy
        copyFields(obj, copy) { copyFromRealm(it, copies) }
        copy
    }

    /** Sets each field of copy from obj: linked objects, in lists too, through [link], values copied. */
    private fun copyFields(obj: RealmObject, copy: RealmObject, link: (RealmObject) -> RealmObject) =
        ModelFields.of(obj.javaClass).forEach { field ->
            field.set(copy, when (val value = field.get(obj)) {
                is RealmObject -> link(value)
                is RealmList<*> -> RealmList<Any?>().also { list ->
                    value.mapTo(list.items) { if (it is RealmObject) link(it) else copyValue(it) }
                }
                else -> copyValue(value)
            })
        }

    /** Removes the object and every link to it from the managed objects. */
    fun delete(obj: RealmObject) = lock.withLock {
        if (obj.store !== this) return
        checkInTransaction()
        tables[obj.javaClass]?.removeAll { it === obj }
        obj.store = null
        tables.values.flatten().forEach { owner ->
            ModelFields.of(owner.javaClass).forEach { field ->
                when (val value = field.get(owner)) {
                    is RealmList<*> -> value.items.removeAll { it === obj }
                    obj -> field.set(owner, null)
                }
            }
        }
    }

    fun <T> transaction(block: () -> T): T {
        lock.lock()
        try {
            check(snapshot == null) { "The Realm is already in a write transaction." }
            val before = Snapshot()
            snapshot = before
            try {
                return block()
            } catch (t: Throwable) {
                before.restore()
                throw t
            } finally {
                snapshot = null
            }
        } finally {
            lock.unlock()
        }
    }

    private fun manage(obj: RealmObject) {
        obj.store = this
        tables.getOrPut(obj.javaClass) { mutableListOf() }.add(obj)
        ModelFields.of(obj.javaClass).forEach { field ->
            (field.get(obj) as? RealmList<*>)?.store = this
        }
    }

    private fun checkInTransaction() =
        check(isInTransaction) { "Cannot modify managed objects outside of a write transaction." }

    private fun checkInSchema(clazz: Class<*>) =
        require(configuration.hasInSchema(clazz)) { "${clazz.simpleName} is not part of the schema for this Realm." }

    private fun checkKeyIsFree(clazz: Class<*>, key: Any?) {
        val keyField = ModelFields.primaryKey(clazz) ?: return
        require(tables[clazz].orEmpty().none { keyField.get(it) == key }) {
            "Primary key value already exists: $key ."
        }
    }

    private fun convertKey(value: Any?, type: Class<*>): Any? = when {
        value !is Number -> value
        type == java.lang.Long.TYPE || type == java.lang.Long::class.java -> value.toLong()
        type == Integer.TYPE || type == Integer::class.java -> value.toInt()
        type == java.lang.Short.TYPE || type == java.lang.Short::class.java -> value.toShort()
        type == java.lang.Byte.TYPE || type == java.lang.Byte::class.java -> value.toByte()
        else -> value
    }

    private fun copyValue(value: Any?): Any? = when (value) {
        is Date -> Date(value.time)
        is ByteArray -> value.copyOf()
        else -> value
    }

    /** Everything a transaction can change: which objects are stored, their fields and list contents. */
    private inner class Snapshot {
        private val tableContents = tables.mapValues { it.value.toList() }
        private val fieldValues = IdentityHashMap<RealmObject, List<Any?>>()
        private val listContents = IdentityHashMap<RealmList<*>, List<Any?>>()

        init {
            tables.values.flatten().forEach { obj ->
                val values = ModelFields.of(obj.javaClass).map { it.get(obj) }
                fieldValues[obj] = values
                values.filterIsInstance<RealmList<*>>().forEach { listContents[it] = it.items.toList() }
            }
        }

        @Suppress("UNCHECKED_CAST")
        fun restore() {
            tables.values.flatten().forEach { it.store = null }
            tables.clear()
            tableContents.forEach { (clazz, objects) -> tables[clazz] = objects.toMutableList() }
            fieldValues.forEach { (obj, values) ->
                obj.store = this@RealmStore
                ModelFields.of(obj.javaClass).zip(values).forEach { (field, value) -> field.set(obj, value) }
            }
            listContents.forEach { (list, contents) ->
                (list.items as MutableList<Any?>).apply { clear(); addAll(contents) }
            }
        }
    }

    companion object {
        private val stores = HashMap<String, RealmStore>()

        /**
         * One store per Realm name for the whole process, as one file per name on a device. A store
         * written under another schema version is dropped when the configuration allows it.
         */
        fun of(configuration: RealmConfiguration): RealmStore = synchronized(stores) {
            val existing = stores[configuration.realmFileName]
            if (existing != null && existing.configuration.schemaVersion != configuration.schemaVersion) {
                check(configuration.deleteRealmIfMigrationNeeded) {
                    "Migration is required due to a schema version change: ${existing.configuration.schemaVersion} -> ${configuration.schemaVersion}"
                }
                stores.remove(configuration.realmFileName)
            }
            stores.getOrPut(configuration.realmFileName) { RealmStore(configuration) }
        }
    }
}
