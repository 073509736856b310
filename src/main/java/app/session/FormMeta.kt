/*
 * Wraps a FormData as a SessionData entry that serializes under the type name "form-meta", with
 * its fields encoded as the short keys d, o and t.
 */
package app.session

import app.model.FormData
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("form-meta")
data class FormMeta(
    @SerialName("d")
    val data: FormData,
    @SerialName("o")
    override val offset: Long,
    @SerialName("t")
    override val label: String
) : SessionData() {

    /**
     * The printed keys match the serial names rather than the property names, and the text is
     * prefixed with SessionDataType.
     */
    override fun toString(): String {
        return "SessionDataTypeFormMeta(d=" + data + ", o=" + offset + ", t=" + label + ")"
    }
}
