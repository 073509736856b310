/*
 * Session data entry carrying a FieldViewErrorEvent; when serialized as SessionData, the type name
 * "field-view-error" identifies this subclass.
 */
package app.session

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import app.model.FieldViewErrorEvent

@Serializable
@SerialName("field-view-error")
data class SessionDataTypeFieldViewError(
  val d: FieldViewErrorEvent,
  @SerialName("o") override val offset: Long,
  @SerialName("t") override val label: String
) : SessionData()
