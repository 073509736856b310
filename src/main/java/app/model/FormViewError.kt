/*
 * Carries a form-view error event as a serializable BaseEvent subclass with JSON keys "h" and
 * "er", while offset keeps its own name as key; equals, hashCode and toString cover the same three
 * fields.
 */
package app.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.zenratro.core.data.models.FormViewError")
class FormViewError(@SerialName("h") var header: String? = null, //h
                    var offset: Int = 0,
                    @SerialName("er") var errorCode: Int = 0 //er
) : BaseEvent() {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true;
        if (other == null || other !is FormViewError) return false
        if (header != other.header) return false
        if (offset != other.offset) return false
        if (errorCode != other.errorCode) return false
        return true
    }

    /**
     * Mixes the same fields that equals compares, so equal errors hash alike; header null, offset
     * 0, errorCode 5 yields 0, then 0, then 5.
     */
    override fun hashCode(): Int {
        var result = header?.hashCode() ?: 0
        result = 31 * result + offset
        result = 31 * result + errorCode
        return result
    }

    override fun toString(): String {
        return StringBuilder("FormViewError")
                .append("(")
                .append("h=").append(this.header).append(", ")
                .append("offset=").append(this.offset).append(", ")
                .append("er=").append(this.errorCode)
                .append(")")
                .toString()
    }


}
