package app.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoded as a BaseEvent subtype; the "error" key must be present.
 */
@Serializable
data class InternalHttpError (

    @SerialName("error")
    val error: String

): BaseEvent()
