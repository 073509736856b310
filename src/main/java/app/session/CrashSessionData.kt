package app.session

import app.model.Crash
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * "crash" tags the crash saved for the screen that was open when the app crashed.
 */
@Serializable
@SerialName("crash")
data class CrashSessionData(
    @SerialName("d") val payload: Crash,
    @SerialName("o") override val offset: Long,
    @SerialName("t") override val label: String,
) : SessionData()
