/*
 * Holds a custom dimension with a Boolean value, serialized under its own type name and compared
 * by both name and value.
 */
package app.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.zenratro.core.data.models.CustomDimensionBoolean")
class CustomDimensionBoolean(
        override val name: String,
        val value: Boolean
) : CustomDimension() {

    override fun toString(): String {
        return "CustomDimensionBoolean(name=$name, value=$value)"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CustomDimensionBoolean) return false
        if (name != other.name)
            return false
        if (value != other.value)
            return false
        return true
    }

    override fun hashCode(): Int {
        // Maps true to 1 and false to 0, so a name hash h gives h*31+1 or h*31.
        return ((name.hashCode()) * 31 + (if (value) 1 else 0))
    }
}
