// Stand-in for Realm's io.realm.RealmResults: the (read-only) objects a RealmQuery found.
package io.realm

class RealmResults<E : RealmObject> internal constructor(
    private val store: RealmStore,
    private val items: MutableList<E>
) : AbstractList<E>() {

    override val size: Int get() = items.size

    override fun get(index: Int): E = items[index]

    /**
     * Deletes every object of these results from the Realm; false when there was none.
     */
    fun deleteAllFromRealm(): Boolean {
        if (items.isEmpty()) return false
        items.forEach(store::delete)
        items.clear()
        return true
    }
}
