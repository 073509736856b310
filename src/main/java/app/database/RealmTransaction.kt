package app.database

import io.realm.Realm
import io.realm.kotlin.executeTransactionAwait
import kotlinx.coroutines.Dispatchers

/**
 * Runs a write transaction off the caller's thread and suspends until it is committed; when the
 * transaction throws, its changes are rolled back and the exception reaches the caller.
 */
suspend fun Realm.executeRealmTransaction(transaction: (realm: Realm) -> Unit) =
    executeTransactionAwait(Dispatchers.IO, transaction)
