/*
 * Records a goal event keyed by connectionId, the only required constructor argument, with serial
 * keys "conid", "conc" and "conv" and value equality over all three fields.
 */
package app.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.zenratro.core.data.models.Goal")
class Goal(
        @SerialName("conid") var connectionId: String,
        @SerialName("conc") var comment: String? = "",
        @SerialName("conv") var conversion: Double? = 0.0
) : BaseEvent() {

    /**
     * A null comment and an empty one are unequal, even though the constructor defaults are the
     * empty string and 0.0 rather than null.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true;
        if (other == null || other !is Goal) return false
        if (connectionId != other.connectionId) return false
        if (comment != other.comment) return false
        if (conversion != other.conversion) return false
        return true
    }

    /**
     * A null comment adds 0, as does the default empty comment, so those two cases share a hash
     * while staying unequal.
     */
    override fun hashCode(): Int {
        var result = connectionId.hashCode()
        result = 31 * result + (comment?.hashCode() ?: 0)
        result = 31 * result + (conversion?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return StringBuilder("Goal")
                .append("(")
                .append("conid=").append(this.connectionId).append(", ")
                .append("conc=").append(this.comment).append(", ")
                .append("conv=").append(this.conversion)
                .append(")")
                .toString()
    }


}
