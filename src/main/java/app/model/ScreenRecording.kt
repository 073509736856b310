/*
 * Groups a root file with screenshot data; only the upload flag is mutable.
 */
package app.model

import java.io.File

data class ScreenRecording(
    val rootFile: File,
    val screenshots: List<ScreenshotData>,
    var toBeUploaded: Boolean = false
)
