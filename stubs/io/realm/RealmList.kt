// Stand-in for Realm's io.realm.RealmList: a plain list while unmanaged; once its owner is stored,
// objects added to it are copied into the store, as Realm copies them into the Realm file.
package io.realm

class RealmList<E>(vararg objects: E) : AbstractMutableList<E>() {
    internal val items: MutableList<E> = objects.toMutableList()

    @Transient
    internal var store: RealmStore? = null

    override val size: Int get() = items.size

    override fun get(index: Int): E = items[index]

    override fun set(index: Int, element: E): E = items.set(index, managed(element))

    override fun add(index: Int, element: E) {
        items.add(index, managed(element))
    }

    override fun removeAt(index: Int): E = items.removeAt(index)

    /**
     * Deletes every object of this list from the Realm (not only the links) and empties the list.
     */
    fun deleteAllFromRealm(): Boolean {
        val owner = checkNotNull(store) { "This method is only available in managed mode." }
        if (items.isEmpty()) return false
        items.toList().forEach { (it as? RealmObject)?.let(owner::delete) }
        items.clear()
        return true
    }

    @Suppress("UNCHECKED_CAST")
    private fun managed(element: E): E {
        val owner = store ?: return element
        return if (element is RealmObject) owner.copyToRealm(element) as E else element
    }
}
