// Stand-in for Realm's io.realm.RealmQuery: field conditions (dotted paths follow links and lists,
// a list matching when any of its objects does) checked against the stored objects of one class.
package io.realm

class RealmQuery<E : RealmObject> internal constructor(
    private val realm: Realm,
    private val clazz: Class<E>
) {
    private val conditions = mutableListOf<(E) -> Boolean>()

    fun equalTo(fieldName: String, value: String?): RealmQuery<E> = where(fieldName) { it == value }

    fun equalTo(fieldName: String, value: Long?): RealmQuery<E> = where(fieldName) { sameValue(it, value) }

    fun notEqualTo(fieldName: String, value: String?): RealmQuery<E> = where(fieldName) { it != value }

    fun findFirst(): E? = realm.store().find(clazz) { candidate -> conditions.all { it(candidate) } }.firstOrNull()

    fun findAll(): RealmResults<E> {
        val store = realm.store()
        return RealmResults(store, store.find(clazz) { candidate -> conditions.all { it(candidate) } })
    }

    private fun where(fieldName: String, test: (Any?) -> Boolean): RealmQuery<E> = apply {
        val path = fieldName.split('.')
        ModelFields.checkPath(clazz, path)
        conditions += { candidate -> ModelFields.valuesAt(candidate, path).any(test) }
    }

    private fun sameValue(actual: Any?, expected: Long?): Boolean =
        if (actual is Number && expected != null) actual.toLong() == expected else actual == expected
}
