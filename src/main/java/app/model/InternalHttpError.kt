/*
 * Serializable BaseEvent subclass that carries a single error message string.
 */
package app.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class InternalHttpErrorEvent (

    @SerialName("error")
    val error: String

): BaseEvent()
