/*
 * Wraps an app.model.FormView as a SessionData entry that serializes under the type name
 * "form-view", with its fields encoded as d, o and t.
 */
package app.session

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The model type is written fully qualified because this class has the same simple name, FormView.
 */
@Serializable
@SerialName("form-view")
data class FormView(
    @SerialName("d")
    val data: app.model.FormView,
    @SerialName("o")
    override val offset: Long,
    @SerialName("t")
    override val label: String
) : SessionData() {

    override fun toString(): String {
        return "SessionDataTypeFormView(d=" + data + ", o=" + offset + ", t=" + label + ")"
    }
}
