/*
 * Session data entry of type "aE" whose string payload d has a default, so input that lacks d
 * still decodes.
 */
package app.session

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("aE")
data class SessionDataTypeEndScreen(
    val d: String = "",
    @SerialName("o") override val offset: Long,
    @SerialName("t") override val label: String,
) : SessionData()
