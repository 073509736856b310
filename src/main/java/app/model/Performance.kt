package app.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Property names are the short keys used in the serialized form.
 */
@Serializable
data class PerformanceEvent(

    @SerialName("b")
    val b: Float = 0.0f,


    @SerialName("c")
    val c: Float = 0.0f,


    @SerialName("m")
    val m: Float = 0.0f,


    @SerialName("nC")
    val nC: Int = 1,



    @SerialName("mM")
    val mM: Float = 0.0f




): BaseEvent()
