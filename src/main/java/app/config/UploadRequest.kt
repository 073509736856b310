package app.config

import okhttp3.RequestBody

/**
 * One screen's events for the collection API: the session (sid) and lead (lid) they belong to,
 * and the events as a JSON file named fileName. ipHandling is null when it is not sent.
 */
data class UploadRequest(
    val propertyId: Long,
    val sid: String,
    val lid: String,
    val isEnded: Int,
    val fileName: String,
    val ipHandling: Int?,
    val jsonData: RequestBody,
)
