/*
 * Wraps one StartScreen as a session entry with serial name "sE"; when decoding, a missing "t" key
 * leaves the label at "screen".
 */
package app.session

import app.model.StartScreen
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("sE")
data class StartScreenData(
    @SerialName("d") val item: StartScreen,
    @SerialName("o") override val offset: Long,
    @SerialName("t") override val label: String = "screen",
): SessionData() {
    override fun toString(): String =
        "SessionDataTypeStartScreen(d=$item, o=$offset, t=$label)"
}
