/*
 * Turns strings into OkHttp request bodies, either raw bytes with a chosen media type or plain
 * text.
 */
package app.recording.util

import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The string is encoded as UTF-8 and the byte count is always the full array length; the caller in
 * this document passes offset 0.
 */
internal fun String.toRequestBody(
    contentType: MediaType?,
    offset: Int,
): RequestBody = toByteArray().let { it.toRequestBody(contentType, offset, it.size) }

/**
 * With a single argument this resolves to OkHttp's own String.toRequestBody, not the overload
 * above.
 */
internal fun String.toPlainTextBody(): RequestBody =
    this.toRequestBody("text/plain".toMediaTypeOrNull())
