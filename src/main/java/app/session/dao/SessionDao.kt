package app.session.dao

import app.model2.Session
import io.realm.RealmList
import kotlinx.coroutines.flow.Flow

interface SessionDao {

    /**
     * Finds the session that owns the given screen; null when none matches.
     * This is a plain lookup callable outside a coroutine, and it may return null.
     */
    fun getSession(screenId: Long): Session?

    fun filterSessionsById(sessionId: String): Flow<RealmList<Session>>

    suspend fun removeSession(sessionId: String)
}
