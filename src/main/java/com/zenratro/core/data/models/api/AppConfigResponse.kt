/*
 * Moshi model for the app configuration's video quality and CDN location strings.
 */
package com.zenratro.core.data.models.api

import com.squareup.moshi.Json

internal data class AppConfigResponse(
    @Json(name = "videoQuality") val videoQuality: String,
    @Json(name = "cdnLocation") val cdnLocation: String
)
