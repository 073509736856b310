/*
 * Describes one serializable crash event, compared field by field: a list of symbol strings, a
 * signal number that defaults to -1, a required time and an optional description.
 */
package app.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.zenratro.core.data.models.Crash")
class Crash(
        @SerialName("symbols")
        val symbols: List<String> = emptyList(),
        @SerialName("signal")
        val signal: Int = -1,
        @SerialName("time")
        val time: Long,
        @SerialName("desc")
        val desc: String? = null
) : BaseEvent() {

    override fun toString(): String {
        return "Crash(symbols=$symbols, signal=$signal, time=$time, desc=$desc)"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Crash) return false
        if (symbols != other.symbols)
            return false
        if (signal != other.signal)
            return false
        if (time != other.time)
            return false
        if (desc != other.desc)
            return false
        return true
    }

    override fun hashCode(): Int {
        // Chains the four field hashes with multiplier 31 and uses 0 for a null desc, so two
        // crashes that match in every field hash the same.
        return ((((symbols.hashCode()) * 31 + signal) * 31 + time.hashCode()) * 31 + (desc?.hashCode()
                ?: 0))
    }
}
