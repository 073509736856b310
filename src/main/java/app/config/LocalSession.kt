package app.config

import app.types.ConnectionType

/**
 * The session the SDK is currently recording, held by [app.core.SessionStore].
 *
 * The properties are in the order [app.core.SessionStore.updateSession] copies them
 * positionally; keep that order.
 *
 * @property accountId The customer's account ID.
 * @property propertyId The customer's property ID.
 * @property localSessionId ID of the session, created on the device; the stored session and its
 * screens are found by it.
 * @property platform Platform, SDK version and language of the host (`platform.type` is the
 * [app.types.Platform]).
 * @property connectivityType Network connection type.
 * @property ipHandling IP handling mode the session information answered with.
 * @property leadId ID of the lead (the returning visitor) the session belongs to.
 */
data class LocalSession(
    val accountId: Long = 0L,
    val propertyId: Long = 0L,
    val localSessionId: String = "",
    val platform: Multiplatform = Multiplatform(),
    val connectivityType: ConnectionType = ConnectionType.NONE,
    val ipHandling: Int = 0,
    val leadId: String = ""
)
