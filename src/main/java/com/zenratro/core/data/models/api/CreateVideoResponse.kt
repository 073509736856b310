package com.zenratro.core.data.models.api

import ja.e_2

/**
 * data is nullable and untyped, so callers must check or cast it.
 */
data class CreateVideoResponse (
    @e_2(name = "success") val sucess: Boolean,
    @e_2(name = "message") val message: String,
    @e_2(name = "data") val data: Any?
)
