/*
 * Wraps an app.model.FormViewError as a SessionData entry that serializes under the type name
 * "form-view-error", with its fields encoded as d, o and t.
 */
package app.session

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The model type is fully qualified because this class has the same simple name, FormViewError.
 */
@Serializable
@SerialName("form-view-error")
data class FormViewError(
    @SerialName("d")
    val data: app.model.FormViewError,
    @SerialName("o")
    override val offset: Long,
    @SerialName("t")
    override val label: String
) : SessionData() {

    override fun toString(): String {
        return "SessionDataTypeFormViewError(d=" + data + ", o=" + offset + ", t=" + label + ")"
    }
}
