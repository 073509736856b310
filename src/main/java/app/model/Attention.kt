/*
 * Carries one serializable attention event: an intensity, a hit count and a mutable timestamp,
 * stored under short serial keys that toString also prints.
 */
package app.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.zenratro.core.data.models.Attention")
class Attention(
        @SerialName("oY")
        val intensity: Float,
        @SerialName("sH")
        val hits: Int,
        @SerialName("fT")
        var timestamp: Long
) : BaseEvent() {

    override fun toString(): String {
        return "Attention(oY=$intensity, sH=$hits, fT=$timestamp)"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Attention) return false
        if (intensity != other.intensity)
            return false
        if (hits != other.hits)
            return false
        if (timestamp != other.timestamp)
            return false
        return true
    }

    override fun hashCode(): Int {
        // Folds the fields together with multiplier 31 to match equals; intensity 0f, hits 2 and
        // timestamp 0 give (0*31+2)*31+0 = 62.
        return (((intensity.hashCode()) * 31 + hits) * 31 + timestamp.hashCode())
    }
}
