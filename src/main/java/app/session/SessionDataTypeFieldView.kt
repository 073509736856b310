/*
 * Session data entry carrying a FieldView, serialized as type "field-view" with the same "o"
 * offset and "t" label keys.
 */
package app.session

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import app.model.FieldView

@Serializable
@SerialName("field-view")
data class SessionDataTypeFieldView(
  val d: FieldView,
  @SerialName("o") override val offset: Long,
  @SerialName("t") override val label: String
) : SessionData()
