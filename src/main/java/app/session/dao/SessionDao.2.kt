package app.session.dao

import app.model2.Session
import io.realm.RealmList
import kotlinx.coroutines.flow.Flow

interface SessionDao {
    suspend fun removeSession(sessionId: String);
    fun filterSessionsById(sessionId: String): Flow<RealmList<Session>>;
    /**
     * Finds the session that owns the given screen; null when none matches.
     */
    fun getSession(screenId: Long): Session?
}
