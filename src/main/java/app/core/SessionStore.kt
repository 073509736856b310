package app.core

import app.config.LocalSession
import app.config.Multiplatform
import app.types.ConnectionType
import java.util.concurrent.atomic.AtomicReference

/**
 * Session Store
 *
 * Contains the local session and offers a few helper
 * functions in managing the session.
 */
object SessionStore {
    /**
     * Holds a [AtomicReference][AtomicReference] of the [LocalSession]
     */
    private val session: AtomicReference<LocalSession> = AtomicReference(LocalSession())

    /**
     * Get the Session
     *
     * @return The current session. [LocalSession]
     */
    fun getSession(): LocalSession = session.get()

    /**
     * Update the Session
     *
     * Each parameter defaults to the current session's value.
     *
     * @param accountId The accounts ID. [Long]
     * @param propertyId The properties ID. [Long]
     * @param localSessionId The local session ID. [String]
     * @param platform The Multiplatform object. [Multiplatform]
     * @param connectivityType The connectivity type. [ConnectionType]
     * @param ipHandling Network IP handling. [Int]
     * @param leadId The lead ID. [String]
     */
    fun updateSession(
        accountId: Long = getSession().accountId,
        propertyId: Long = getSession().propertyId,
        localSessionId: String = getSession().localSessionId,
        platform: Multiplatform = getSession().platform,
        connectivityType: ConnectionType = getSession().connectivityType,
        ipHandling: Int = getSession().ipHandling,
        leadId: String = getSession().leadId
    ) {
        // The copy arguments are positional, so their order must follow LocalSession's constructor
        // properties, or values land in the wrong fields. Any other properties come from the
        // current session. Defaults are read from the session when the call is made, so omitted
        // values keep their current state.
        session.set(
            getSession().copy(
                accountId,
                propertyId,
                localSessionId,
                platform,
                connectivityType,
                ipHandling,
                leadId
            )
        )
    }
}
