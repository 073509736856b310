/*
 * Wraps an app.model.Goal as a SessionData entry that serializes under the type name "goal", with
 * its fields encoded as d, o and t.
 */
package app.session

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The model type is fully qualified because this class has the same simple name, Goal.
 */
@Serializable
@SerialName("goal")
data class Goal(
    @SerialName("d")
    val data: app.model.Goal,
    @SerialName("o")
    override val offset: Long,
    @SerialName("t")
    override val label: String
) : SessionData() {

    override fun toString(): String {
        return "SessionDataTypeGoal(d=" + data + ", o=" + offset + ", t=" + label + ")"
    }
}
