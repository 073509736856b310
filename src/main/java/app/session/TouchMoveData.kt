/*
 * Holds a list of TouchEvent values as a session entry with serial name "tM"; only that name sets
 * its serialized layout apart from the "tE" entry.
 */
package app.session

import app.model.TouchEvent
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("tM")
data class TouchMoveData(
    @SerialName("d") val items: List<TouchEvent>,
    @SerialName("o") override val offset: Long,
    @SerialName("t") override val label: String,
): SessionData() {
    override fun toString(): String =
        "SessionDataTypeTouchMove(d=$items, o=$offset, t=$label)"
}
