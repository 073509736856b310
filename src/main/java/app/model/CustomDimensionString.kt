/*
 * Holds a named String dimension that kotlinx.serialization writes under a fixed serial name.
 * Equality and hashing use name and value in the same way as the Int variant.
 */
package app.model

@kotlinx.serialization.Serializable
@kotlinx.serialization.SerialName("com.zenratro.core.data.models.CustomDimensionString")
class CustomDimensionString(override val name: String, val value: String) : CustomDimension() {

    /**
     * The value is non-null, so its hashCode is called directly; equal name/value pairs always
     * hash alike.
     */
    override fun hashCode() = name.hashCode() * 31 + value.hashCode()

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CustomDimensionString) return false

        if (name != other.name) return false
        if (value != other.value) return false

        return true
    }

    override fun toString(): String {
        return "CustomDimensionString(name=$name, value=$value)"
    }
}
