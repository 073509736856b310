/*
 * Session data entry carrying a CustomDimension, serialized as type "dimension", with offset
 * stored under "o" and label under "t".
 */
package app.session

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import app.model.CustomDimension

@Serializable
@SerialName("dimension")
data class SessionDataTypeDimension(
    val d: CustomDimension,
    @SerialName("o") override val offset: Long,
    @SerialName("t") override val label: String,
) : SessionData()
