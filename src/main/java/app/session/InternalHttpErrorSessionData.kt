/*
 * Carries an InternalHttpErrorEvent payload, an offset and a label as a SessionData entry written
 * under the type name internal-httperror, with fields keyed d, o and t.
 */
package app.session

import app.model.InternalHttpErrorEvent
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("internal-httperror")
class InternalHttpErrorSessionData(
    @SerialName("d")
    val payload: InternalHttpErrorEvent,
    @SerialName("o")
    override val offset: Long,
    @SerialName("t")
    override val label: String,
) : SessionData() {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is InternalHttpErrorSessionData) return false

        if (payload != other.payload) return false
        if (offset != other.offset) return false
        if (label != other.label) return false

        return true
    }

    override fun hashCode(): Int {
        var result = payload.hashCode()
        result = 31 * result + offset.hashCode()
        result = 31 * result + label.hashCode()
        return result
    }

    override fun toString(): String {
        // The printed prefix SessionDataTypeInternalHttpError differs from the serial name
        // internal-httperror, so log output does not show the type name used in serialized data.
        return "SessionDataTypeInternalHttpError(d=$payload, o=$offset, t=$label)"
    }

}
