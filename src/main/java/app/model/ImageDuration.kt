/*
 * Serializable pair of an image name and a numeric loop value.
 */
package app.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ImageDuration (

    @SerialName("imageName")
    val imageName: String,

    @SerialName("loop")
    val loop: Double

)
