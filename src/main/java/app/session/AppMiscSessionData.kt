package app.session

import features.AppMiscFeature
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * "aM" tags the app and device details stored when a screen starts.
 */
@Serializable
@SerialName("aM")
data class AppMiscSessionData(
    @SerialName("d") val data: AppMiscFeature,
    @SerialName("o") override val offset: Long,
    @SerialName("t") override val label: String,
) : SessionData()
