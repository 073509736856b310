package app.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * An error shown on one field of a form: the field-level counterpart of FormViewError, naming the
 * field as FieldView does (fh, s).
 */
@Serializable
@SerialName("com.zenratro.core.data.models.FieldViewError")
data class FieldViewErrorEvent(
    @SerialName("fh") var fieldHeader: String? = null,
    @SerialName("s") var label: String? = null,
    val offset: Int = 0,
    @SerialName("er") var errorCode: Int = 0
) : BaseEvent()
