/*
 * Wraps an HTTP error message as a serializable BaseEvent whose single required field, error, is
 * its JSON key, its whole equality and its hash.
 */
package app.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.zenratro.core.data.models.HttpError")
class HttpError(
        val error: String
) : BaseEvent() {


    override fun equals(other: Any?): Boolean {
        if (this === other) return true;
        if (other == null || other !is HttpError) return false
        if (error != other.error) return false
        return true
    }

    override fun hashCode(): Int {
        return error.hashCode()
    }


    /**
     * An error of "timeout" prints as HttpError(error=timeout).
     */
    override fun toString(): String {
        return StringBuilder("HttpError")
                .append("(")
                .append("error=").append(this.error)
                .append(")")
                .toString()
    }


}
