/*
 * Serializable BaseEvent subclass reporting several integer status codes.
 */
package app.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only analysisDataStatusPage has a default (null), so decoding input that lacks that key still
 * succeeds, while every other key must be present.
 */
@Serializable
data class SamplingStatusEvent(

    @SerialName("experienceDataStatus")
    val experienceDataStatus: Int,

    @SerialName("analysisDataStatusSession")
    val analysisDataStatusSession: Int,

    @SerialName("analysisDataStatusPage")
    val analysisDataStatusPage: Int? = null,

    @SerialName("replayDataStatus")
    val replayDataStatus: Int

): BaseEvent()
