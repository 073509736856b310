/*
 * Scales the bitmap to exactly the given width and height with filtering on.
 */
package app.recording.util

import android.graphics.Bitmap
import android.graphics.Bitmap.createScaledBitmap

fun Bitmap.scaleBitmap(
    width: Int,
    height: Int
): Bitmap = createScaledBitmap(this, width, height, true)
