package com.zenratro.core.data.models.api

import ja.e_2

/**
 * The annotation names are the wire keys, and both fields are non-null Strings.
 */
internal data class AppConfigResponse(
    @e_2(name = "videoQuality") val videoQuality: String,
    @e_2(name = "cdnLocation") val cdnLocation: String
)
