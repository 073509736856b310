/*
 * Moshi model holding only the status string of an upload-session reply.
 */
package com.zenratro.core.data.models.api

import com.squareup.moshi.Json

data class UploadSessionResponse(
    @Json(name = "status") val status: String
)
