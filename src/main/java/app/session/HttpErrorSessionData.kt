/*
 * Wraps an HttpError payload with an offset and a label as a SessionData entry, serialized under
 * the type name httperror with keys d, o and t.
 */
package app.session

import app.model.HttpError
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("httperror")
class HttpErrorSessionData(
    @SerialName("d")
    val payload: HttpError,
    @SerialName("o")
    override val offset: Long,
    @SerialName("t")
    override val label: String,
) : SessionData() {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is HttpErrorSessionData) return false

        if (payload != other.payload) return false
        if (offset != other.offset) return false
        if (label != other.label) return false

        return true
    }

    override fun hashCode(): Int {
        // Combines hashes as 31 * result + next; hashes 1, 2 and 3 would give 31 * (31 * 1 + 2) +
        // 3 = 1026.
        var result = payload.hashCode()
        result = 31 * result + offset.hashCode()
        result = 31 * result + label.hashCode()
        return result
    }

    override fun toString(): String {
        return "SessionDataTypeHttpError(d=$payload, o=$offset, t=$label)"
    }

}
