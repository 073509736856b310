package app.session

import app.model.TouchEvent
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * "tB" tags touch-begin entries, next to touch-move ("tM") and touch-end ("tE").
 */
@Serializable
@SerialName("tB")
data class SessionTouchStart(
    @SerialName("d") val items: List<TouchEvent>,
    @SerialName("o") override val offset: Long,
    @SerialName("t") override val label: String,
) : SessionData()
