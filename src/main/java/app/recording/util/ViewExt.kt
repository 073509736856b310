/*
 * Captures this view into a bitmap and, when a second view is given, draws that view's own bitmap
 * on top at its on-screen offset from this view. Any exception is logged and turns into a null
 * result.
 */
package app.recording.util

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View
import androidx.core.view.drawToBitmap
import app.core.Logger

internal fun View.captureScreenshot(
    view: View?,
    logger: Logger
): Bitmap? = try {
    if (view == null) {
        drawToBitmap()
    } else {
        // Offsets are screen positions subtracted: this at (0, 100) and view at (20, 300) draw the
        // view at (20, 200).
        val screenPosition = IntArray(2).also { getLocationOnScreen(it) }
        val viewPosition = IntArray(2).also { view.getLocationOnScreen(it) }
        view.drawToBitmap().let { viewBitmap ->
            drawToBitmap().also { screenBitmap ->
                Canvas(screenBitmap).apply {
                    drawBitmap(
                        viewBitmap,
                        (viewPosition[0] - screenPosition[0]).toFloat(),
                        (viewPosition[1] - screenPosition[1]).toFloat(),
                        Paint()
                    )
                }
                // Only the composited bitmap is returned, so the view's bitmap is recycled once
                // drawn.
                viewBitmap.recycle()
            }
        }
    }
} catch (e: Exception) {
    logger.log("oops something goes wrong while calling takeScreenshot", e)
    null
}
