/*
 * Lets a Rect be shifted in place, as a function of x and y.
 */
package features

import android.graphics.Rect

internal class RectOffsetAdapter(private val rect: Rect) : Function2<Int, Int, Unit> {
    override fun invoke(
        scrollX: Int,
        scrollY: Int,
    ) {
        rect.offset(scrollX, scrollY)
    }
}
