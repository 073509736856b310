// Stand-in for Realm's Kotlin extensions (io.realm.kotlin): the reified `where` and the suspending
// `executeTransactionAwait`, which runs a write transaction on its own Realm instance off the
// caller's thread.
package io.realm.kotlin

import io.realm.Realm
import io.realm.RealmObject
import io.realm.RealmQuery
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlin.coroutines.CoroutineContext

inline fun <reified T : RealmObject> Realm.where(): RealmQuery<T> = this.where(T::class.java)

suspend fun Realm.executeTransactionAwait(
    context: CoroutineContext = Dispatchers.IO,
    transaction: (realm: Realm) -> Unit
) {
    val configuration = this.configuration
    withContext(context) {
        ensureActive()
        Realm.getInstance(configuration).use { realm ->
            realm.executeTransaction { transaction(it) }
        }
    }
}
