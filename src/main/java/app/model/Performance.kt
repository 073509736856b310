package app.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The serial names are the short keys used in the serialized form.
 */
@Serializable
data class PerformanceEvent(

    @SerialName("b")
    val battery: Float = 0.0f,


    @SerialName("c")
    val cpu: Float = 0.0f,


    @SerialName("m")
    val memory: Float = 0.0f,


    @SerialName("nC")
    val processorCount: Int = 1,



    @SerialName("mM")
    val maxMemoryInMb: Float = 0.0f




): BaseEvent()
