package app.session

import kotlinx.serialization.Serializable

/**
 * One entry of a screen's uploaded collections: its payload (d), its offset from the screen start
 * in ms (o) and its event type (t). Encoded polymorphically: each subtype is registered in the
 * SerializersModule that encodes the list, and its serial name tags it.
 */
@Serializable
abstract class SessionData {
    abstract val offset: Long
    abstract val label: String
}
