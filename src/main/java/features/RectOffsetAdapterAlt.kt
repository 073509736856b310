/*
 * Calling it shifts the wrapped Rect in place by the given x and y.
 */
package features

import android.graphics.Rect

internal class RectOffsetAdapterAlt(private val rect: Rect) : Function2<Int, Int, Unit> {
    override fun invoke(
        scrollX: Int,
        scrollY: Int,
    ) {
        rect.offset(scrollX, scrollY)
    }
}
