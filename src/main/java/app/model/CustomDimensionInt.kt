/*
 * Holds a named Int dimension that kotlinx.serialization writes under a fixed serial name. Both
 * equals and hashCode use the name and the value.
 */
package app.model

@kotlinx.serialization.Serializable
@kotlinx.serialization.SerialName("com.zenratro.core.data.models.CustomDimensionInt")
class CustomDimensionInt(override val name: String, val value: Int) : CustomDimension() {

    /**
     * Int overflow wraps silently; e.g. a name hash of 1 with value 5 gives 36.
     */
    override fun hashCode() = name.hashCode() * 31 + value

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CustomDimensionInt) return false

        if (name != other.name) return false
        if (value != other.value) return false

        return true
    }

    override fun toString(): String {
        return "CustomDimensionInt(name=$name, value=$value)"
    }
}
