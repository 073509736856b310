/*
 * Turns a screenshot's focus time into an ImageLoop for the video upload. Both extensions pass a
 * time and a file name to createMeta. createMeta reads the platform from the current SessionStore
 * session, picks the time unit and converts the time to seconds.
 */
package app.recording.util

import app.core.SessionStore
import app.model.ImageLoop
import app.model.ScreenshotData
import app.model2.Screenshot
import app.types.Platform
import java.io.File
import java.util.concurrent.TimeUnit
import kotlin.math.abs

private fun createMeta(
    time: Long,
    fileName: String,
): ImageLoop {
    val isFlutterSdk = SessionStore.getSession().platform.type == Platform.FLUTTER
    // Flutter reports focus time in milliseconds, native in nanoseconds.
    val timeUnit = if (isFlutterSdk) {
        TimeUnit.MILLISECONDS
    } else {
        TimeUnit.NANOSECONDS
    }
    // Over 300 seconds falls back to 1.0; otherwise seconds, e.g. 500_000_000 ns gives 0.5.
    val loop = if (timeUnit.toSeconds(time) > 300) {
        1.0
    } else {
        // abs makes a negative duration positive. For example, -2_000 on Flutter gives toSeconds
        // -2, which is not over 300, so the loop is 2.0.
        abs(time / if (isFlutterSdk) 1_000.0 else 1_000_000_000.0)
    }
    return ImageLoop(
        image = fileName,
        loop = loop,
    )
}

internal fun ScreenshotData.fromRecordingFile(): ImageLoop {
    return createMeta(focusTimeInNanos, file.name)
}

internal fun Screenshot.fromScreenshot(): ImageLoop {
    return createMeta(focusTime, File(filePath).name)
}
