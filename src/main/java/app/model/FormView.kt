/*
 * Carries a form-view event as a serializable BaseEvent subclass under a fixed qualified serial
 * name, with JSON keys "h", "su" and "igEr", while offset keeps its own name as key; equals,
 * hashCode and toString all read the same four fields.
 */
package app.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.zenratro.core.data.models.FormView")
class FormView(
        @SerialName("h") var header: String? = null, //h
        val offset: Int = 0,
        @SerialName("su") var count: Int = 0, //su
        @SerialName("igEr") var ignoreError: Int = 0 //igEr
) : BaseEvent() {

    /**
     * Two instances are equal only when header, offset, count and ignoreError all match; nothing
     * declared in BaseEvent is compared.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true;
        if (other == null || other !is FormView) return false
        if (header != other.header) return false
        if (offset != other.offset) return false
        if (count != other.count) return false
        if (ignoreError != other.ignoreError) return false
        return true
    }

    /**
     * Folds the fields with multiplier 31, a null header counting as 0: header null, offset 1,
     * count 2, ignoreError 0 gives 1, then 33, then 1023.
     */
    override fun hashCode(): Int {
        var result = header?.hashCode() ?: 0
        result = 31 * result + offset
        result = 31 * result + count
        result = 31 * result + ignoreError
        return result
    }

    override fun toString(): String {
        return StringBuilder("FormView")
                .append("(")
                .append("h=").append(this.header).append(", ")
                .append("offset=").append(this.offset).append(", ")
                .append("su=").append(this.count).append(", ")
                .append("igEr=").append(this.ignoreError)
                .append(")")
                .toString()
    }

}
