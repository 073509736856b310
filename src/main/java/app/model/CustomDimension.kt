/*
 * Sealed base for named custom dimension events; each subclass supplies the name.
 */
package app.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Custom Key-Value dimension
 */
@Serializable
@SerialName("com.zenratro.core.data.models.CustomDimension")
sealed class CustomDimension : BaseEvent() {
    abstract val name: String
}
