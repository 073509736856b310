/*
 * Holds a list of Attention records as a session entry with serial name "scroll", writing its
 * fields under the keys d, o and t.
 */
package app.session

import app.model.Attention
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("scroll")
data class ScrollAttentionData(
    @SerialName("d") val items: List<Attention>,
    @SerialName("o") override val offset: Long,
    @SerialName("t") override val label: String,
): SessionData() {
    override fun toString(): String =
        "SessionDataTypeScrollAttention(d=$items, o=$offset, t=$label)"
}
