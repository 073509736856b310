/*
 * Holds a SamplingStatusEvent payload with an offset and a label as a SessionData entry,
 * serialized under the type name samplingStatus with keys d, o and t.
 */
package app.session

import app.model.SamplingStatusEvent
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("samplingStatus")
class SamplingStatusSessionData(
    @SerialName("d")
    val payload: SamplingStatusEvent,
    @SerialName("o")
    override val offset: Long,
    @SerialName("t")
    override val label: String,
) : SessionData() {

    /**
     * Two entries are equal only when payload, offset and label all match, and the identity check
     * returns early for the same instance.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SamplingStatusSessionData) return false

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
        return "SessionDataTypeSamplingStatus(d=$payload, o=$offset, t=$label)"
    }

}
