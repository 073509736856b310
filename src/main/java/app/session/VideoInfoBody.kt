package app.session

import okhttp3.MultipartBody
import okhttp3.RequestBody

/**
 * The multipart form of one screen's video for the video API: text parts, the loops (how long
 * each image shows, as a JSON array) and one part per image.
 */
data class VideoInfoBody(
    val sid: RequestBody,
    val lid: RequestBody,
    val accountId: RequestBody,
    val propertyId: RequestBody,
    val videoName: RequestBody,
    val loops: RequestBody,
    val imageParts: List<MultipartBody.Part>,
)
