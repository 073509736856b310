package app.session

import app.model.PerformanceEvent
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("performance")
class PerformanceSessionData(
    @SerialName("d")
    val payload: PerformanceEvent,
    @SerialName("o")
    override val offset: Long,
    @SerialName("t")
    override val label: String,
) : SessionData() {

    /**
     * Equality needs payload, offset and label all equal. The class is final, so the is check also
     * means the exact same type.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PerformanceSessionData) return false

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

    /**
     * The output shows the encoded keys d, o and t.
     */
    override fun toString(): String {
        return "SessionDataTypePerformance(d=$payload, o=$offset, t=$label)"
    }

}
