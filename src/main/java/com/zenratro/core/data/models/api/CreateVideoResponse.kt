/*
 * Moshi model for a create-video reply: a success flag, a message and optional untyped data.
 */
package com.zenratro.core.data.models.api

import com.squareup.moshi.Json

data class CreateVideoResponse (
    @Json(name = "success") val success: Boolean,
    @Json(name = "message") val message: String,
    @Json(name = "data") val data: Any?
)
