package com.zenratro.core.data.models.api

import ja.e_2

/**
 * status is a raw String, and no allowed values are listed here.
 */
data class UploadSessionResponse(
    @e_2(name = "status") val status: String
)
