/*
 * Pairs a screenshot file with two long time values, one named in nanoseconds and one in
 * milliseconds.
 */
package app.model

import java.io.File

data class ScreenshotData(val file: File, val focusTimeInNanos: Long, val startFocusTimeInMillis: Long)
