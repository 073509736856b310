/*
 * Holds a list of TouchEvent values as a session entry with serial name "tE"; its fields and keys
 * match TouchMoveData apart from that name.
 */
package app.session

import app.model.TouchEvent
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("tE")
data class TouchEndData(
    @SerialName("d") val items: List<TouchEvent>,
    @SerialName("o") override val offset: Long,
    @SerialName("t") override val label: String,
): SessionData() {
    override fun toString(): String =
        "SessionDataTypeTouchEnd(d=$items, o=$offset, t=$label)"
}
