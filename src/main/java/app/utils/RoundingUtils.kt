package app.utils

import kotlin.math.roundToInt

object RoundingUtils {
    /**
     * Rounds to the nearest whole number, ties upwards (2.5 gives 3, -2.5 gives -2).
     */
    fun roundToInt(value: Float): Int = value.roundToInt()
}
