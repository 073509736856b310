// Stand-in for Realm's io.realm.RealmObject, the base class of the models. An object is managed
// while it lives in an in-memory RealmStore; deleteFromRealm takes it out again.
package io.realm

abstract class RealmObject {
    @Transient
    internal var store: RealmStore? = null

    fun deleteFromRealm() {
        val owner = checkNotNull(store) {
            "Object malformed: missing object in Realm. Make sure to instantiate RealmObjects with Realm.createObject()"
        }
        owner.delete(this)
    }
}
