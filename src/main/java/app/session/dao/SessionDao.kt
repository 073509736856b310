package app.session.dao

import app.model2.Session
import io.realm.RealmList
import kotlinx.coroutines.flow.Flow

interface SessionDao {

    /**
     * This is a plain lookup callable outside a coroutine, and it may return null.
     */
    fun getSession(screenId: Long): Session?

    fun observeSession(sessionId: String): Flow<RealmList<Session>>

    suspend fun deleteSession(sessionId: String)
}
