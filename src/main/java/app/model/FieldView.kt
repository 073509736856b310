/*
 * Records one field-view event as a serializable BaseEvent subtype with short serial keys. Only
 * the eight non-transient properties are persisted; startTime, endTime and view stay in memory and
 * come back as their defaults after decoding. Equality, hashing and toString cover all eleven
 * properties.
 */
package app.model

import android.view.View

@kotlinx.serialization.Serializable
@kotlinx.serialization.SerialName("com.zenratro.core.data.models.FieldView")
class FieldView(
    @kotlinx.serialization.SerialName("co")
    var count: Int = 0,

    @kotlinx.serialization.SerialName("fh")
    var fieldHeader: String? = null,

    val offset: Int = 0,

    @kotlinx.serialization.SerialName("in")
    var inset: Int = 0,

    @kotlinx.serialization.SerialName("s")
    var label: String? = null,

    @kotlinx.serialization.SerialName("ti")
    var timeIn: Long = 0L,

    @kotlinx.serialization.SerialName("de")
    var duration: Long = 0L,

    @kotlinx.serialization.SerialName("ch")
    val channel: Int = 0,

    // Runtime-only state, never serialized
    @kotlinx.serialization.Transient
    var startTime: Long = 0L,

    @kotlinx.serialization.Transient
    var endTime: Long = 0L,

    @kotlinx.serialization.Transient
    var view: View? = null
) : BaseEvent() {

    /**
     * Changing any var, such as count or view, changes the hash, so an instance stored as a set
     * element or map key must not be mutated.
     */
    override fun hashCode(): Int {
        var result = count
        result = result * 31 + (fieldHeader?.hashCode() ?: 0)
        result = result * 31 + offset
        result = result * 31 + inset
        result = result * 31 + (label?.hashCode() ?: 0)
        result = result * 31 + timeIn.hashCode()
        result = result * 31 + duration.hashCode()
        result = result * 31 + channel
        result = result * 31 + startTime.hashCode()
        result = result * 31 + endTime.hashCode()
        result = result * 31 + (view?.hashCode() ?: 0)
        return result
    }

    /**
     * Transient state counts here, so a decoded copy equals its source only if startTime, endTime
     * and view also match.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is FieldView) return false
        if (count != other.count) return false
        if (fieldHeader != other.fieldHeader) return false
        if (offset != other.offset) return false
        if (inset != other.inset) return false
        if (label != other.label) return false
        if (timeIn != other.timeIn) return false
        if (duration != other.duration) return false
        if (channel != other.channel) return false
        if (startTime != other.startTime) return false
        if (endTime != other.endTime) return false
        if (view != other.view) return false
        return true
    }

    /**
     * Labels follow the serial keys, except offset, which has none, and st and et, which appear
     * only here.
     */
    override fun toString(): String {
        return "FieldView(co=$count, fh=$fieldHeader, offset=$offset, in=$inset, s=$label, ti=$timeIn, de=$duration, ch=$channel, st=$startTime, et=$endTime, view=$view)"
    }
}
