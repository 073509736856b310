/*
 * Serializable record made of one string, one int and one long.
 */
package app.model

import kotlinx.serialization.Serializable

@Serializable
data class StartScreen(
    val sN: String,
    val sI: Int,
    val sT: Long
) {
    /**
     * This empty companion object gives companion extension functions a receiver to attach to.
     */
    companion object
}
