/*
 * Holds a custom dimension with a Double value, compared and hashed by both name and value.
 */
package app.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.zenratro.core.data.models.CustomDimensionDouble")
class CustomDimensionDouble(
        override val name: String,
        val value: Double
) : CustomDimension() {

    override fun toString(): String {
        return "CustomDimensionDouble(name=$name, value=$value)"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CustomDimensionDouble) return false
        if (name != other.name)
            return false
        // compareTo, as hashCode, tells 0.0 from -0.0 and takes NaN as equal to NaN.
        if (value.compareTo(other.value) != 0)
            return false
        return true
    }

    override fun hashCode(): Int {
        // The value 0.0 has a zero bit pattern, so a name hash h gives h*31; -0.0 sets the sign
        // bit and hashes differently.
        return ((name.hashCode()) * 31 + value.hashCode())
    }
}
