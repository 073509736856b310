/*
 * Turns a file into a multipart form part named "images" by reading its bytes through a file URI,
 * and writes a bitmap into a file as WEBP.
 */
package app.recording.util

import android.graphics.Bitmap
import android.net.Uri
import java.io.File
import java.io.FileOutputStream
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

fun File.toMultipartPart(): MultipartBody.Part {
    val uri = Uri.fromFile(this)
    // readUriBytes gives an empty array when the file can't be opened, so a missing file still
    // yields a part, with an empty body.
    val bytes = uri.readUriBytes()
    val requestBody = bytes
        .toRequestBody("image/*".toMediaTypeOrNull())
    return MultipartBody.Part.createFormData("images", name, requestBody)
}

fun File.saveAsWebp(bitmap: Bitmap, quality: Int) {
    // use closes the stream even if compress throws; an existing file is overwritten from the
    // start.
    FileOutputStream(this).use { out ->
        bitmap.compress(Bitmap.CompressFormat.WEBP, quality, out)
    }
}
