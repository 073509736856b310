package app.model

import kotlinx.serialization.Serializable

/**
 * One image of a screen video and how many seconds it shows.
 */
@Serializable
data class ImageLoop(
    val image: String,
    val loop: Double,
)
