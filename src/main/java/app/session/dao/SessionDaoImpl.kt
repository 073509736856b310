package app.session.dao

import app.core.Logger
import app.database.executeRealmTransaction
import app.model2.PerformanceTrace
import app.model2.Session
import io.realm.Realm
import io.realm.RealmList
import io.realm.RealmResults
import io.realm.kotlin.where
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

/**
 * Every method opens the default Realm with use, so each instance is closed when its block ends
 * and no Realm is kept between calls.
 */
class SessionDaoImpl(
    private val logger: Logger
): SessionDao {
    /**
     * Deletes inside a transaction; if no session has this id, findFirst gives null and the safe
     * call makes the call a no-op.
     */
    override suspend fun removeSession(sessionId: String) {
        logger.log("💾 SessionDao::removeSession -> sessionId: $sessionId")
        Realm.getDefaultInstance().use { r ->
            r.executeRealmTransaction { realm ->
                val session = realm.where<Session>().equalTo("id", sessionId).findFirst()
                session?.deleteFromRealm()
            }
        }
    }

    /**
     * Emits one list of every session except the given id, then keeps the flow open until the
     * collector cancels; the Realm closes only after awaitClose returns.
     */
    override fun filterSessionsById(sessionId: String): Flow<RealmList<Session>> = callbackFlow {
        Realm.getDefaultInstance().use { realm ->
            val realmList = RealmList<Session>()
            val result: RealmResults<Session>? = realm
                .where<Session>()
                .notEqualTo("id", sessionId)
                .findAll()
            // Detached copies so the emitted list stays usable after the Realm is closed
            val list = result?.let { realm.copyFromRealm(it) }
            if (list != null) {
                realmList.addAll(list)
            }
            // Only one value is ever sent, so later changes to sessions are not reflected in this
            // flow.
            trySend(realmList).isSuccess
            awaitClose { cancel() }
        }
    }


    /**
     * Matches the first session whose screens list holds a screen with this id, and returns it as
     * a copy so it stays readable after the Realm closes, or null if none matches.
     */
    override fun getSession(screenId: Long): Session? {
        Realm.getDefaultInstance().use { realm ->
            val session = realm.where<Session>()
                .equalTo("screens.id", screenId)
                .findFirst()
            val sessionRealm: Session? = session?.let { realm.copyFromRealm(it) }
            logger.log("💾 SessionDao::getSession method called -> screenId: $screenId | SessionRealm: $sessionRealm")
            return sessionRealm
        }
    }

    suspend fun addScreenToSession(id: String, screen: PerformanceTrace) {
        // Items 1 and 0 of the collections are read only to build the log line below.
        val aM = screen.getCollectionsValue()[1]?.getTimeOffsetValue()
        val firstEvent = screen.getCollectionsValue()[0]
        val sE = firstEvent?.getTimeOffsetValue()
        logger.log("💾 SessionDao::addScreenToSession method called -> sessionId: $id | screenName: ${screen.getNameValue()} | aM: $aM sE: $sE-${firstEvent?.getTypeValue()}")
        Realm.getDefaultInstance().use { r ->
            r.executeRealmTransaction { realm ->
                val session = realm.where<Session>().equalTo("id", id).findFirst()
                // An unknown id is logged and the transaction lambda returns without writing
                // anything.
                if(session == null){
                    logger.log("💾 🚨 Error SessionDao::addScreenToSession -> Session with id $id does not exist.")
                    return@executeRealmTransaction
                }
                session.screens.add(screen)
                // This logs the first screen in the list, which is not always the one just added.
                logger.log("💾 SessionDao::addScreenToSession session: ${session.id} | screens[0]: ${session.screens[0]?.getNameValue()}")
            }
        }
    }

    suspend fun getCurrentLeadId(): String {
        Realm.getDefaultInstance().use { realm ->
            val result = realm.where<Session>().findFirst()
            // Takes whichever session findFirst returns, and falls back to an empty string when
            // there is no session or its leadId is null.
            return result?.leadId ?: ""
        }
    }
}
