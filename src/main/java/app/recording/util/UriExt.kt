/*
 * Reads every byte behind a URI through the application's content resolver, returning an empty
 * array when there is no application, no stream, or the file is not found.
 */
package app.recording.util

import android.net.Uri
import app.lifecycle.ApplicationListeners
import java.io.FileNotFoundException
import java.io.InputStream

fun Uri.readUriBytes(): ByteArray {
    return try {
        val inputStream = ApplicationListeners.application?.applicationContext?.contentResolver?.openInputStream(this)
            ?: return ByteArray(0)
        // The buffered stream is closed by use; I/O errors other than FileNotFoundException
        // propagate.
        inputStream.buffered().use(InputStream::readBytes)
    } catch (e: FileNotFoundException) {
        ByteArray(0)
    }
}
