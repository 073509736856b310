package app.recording

import app.core.Logger
import app.core.ScreenRegistry
import app.model.ScreenRecording
import app.model.ScreenshotData
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * The screenshots recorded for each screen id, in the order they were taken, until the screen's
 * recording is uploaded and removed.
 *
 * A screenshot is stored with its start time as focus time; it becomes a duration (start of the
 * next screenshot, or the end of the recording, minus its own start) once the screenshot leaves
 * focus. Both times use the caller's unit (nanoTime on native screens, milliseconds on Flutter).
 */
object ScreenRecordingDataSource {
    private val recordings = mutableMapOf<Long, ScreenRecording>()

    /**
     * The first screenshot of a screen creates its recording in rootFile; a later one ends the focus
     * of the screenshot before it.
     */
    @Synchronized
    fun addScreenshot(screenId: Long, rootFile: File, screenshot: ScreenshotData) {
        val recording = recordings[screenId]
        recordings[screenId] = if (recording == null) {
            ScreenRecording(rootFile = rootFile, screenshots = listOf(screenshot))
        } else {
            recording.copy(
                screenshots = recording.screenshots.endLastFocus(screenshot.startFocusTimeInMillis) + screenshot
            )
        }
    }

    @Synchronized
    fun getScreenRecording(screenId: Long): ScreenRecording? = recordings[screenId]

    /**
     * A copy of all recordings, keyed by screen id.
     */
    @Synchronized
    fun getAllScreenRecordingData(): Map<Long, ScreenRecording> = recordings.toMap()

    /**
     * The last screenshot is taken to have stayed in focus until endTime.
     */
    @Synchronized
    fun updateLastScreenshotFocusTime(screenId: Long, endTime: Long) {
        val recording = recordings[screenId] ?: return
        recordings[screenId] = recording.copy(screenshots = recording.screenshots.endLastFocus(endTime))
    }

    /**
     * Ends the recording of a screen at timestamp: its last screenshot's focus lasts until then.
     */
    fun stopRecording(screenId: Long, timestamp: Long) = updateLastScreenshotFocusTime(screenId, timestamp)

    /**
     * Marks the recordings of the screen's child screens (in ScreenRegistry) for updateScreens.
     */
    @Synchronized
    fun markChildrenToUpdate(screenId: Long) {
        ScreenRegistry.getScreen(screenId)?.children?.forEach { child ->
            recordings[child.id]?.toBeUploaded = true
        }
    }

    /**
     * A marked recording keeps only its first screenshot, with a focus time of one second.
     */
    @Synchronized
    fun updateScreens(screenIds: List<Long>) {
        screenIds.forEach { screenId ->
            val recording = recordings[screenId]?.takeIf { it.toBeUploaded } ?: return@forEach
            val first = recording.screenshots.firstOrNull() ?: return@forEach
            recordings[screenId] = recording.copy(
                screenshots = listOf(first.copy(focusTimeInNanos = TimeUnit.SECONDS.toNanos(1)))
            )
        }
    }

    /**
     * Drops the screen's recording and deletes its folder of screenshot files.
     */
    @Synchronized
    fun removeUpload(screenId: Long, logger: Logger) {
        val recording = recordings.remove(screenId)
        val folderIsDeleted = recording?.rootFile?.let { !it.exists() || it.deleteRecursively() }
        logger.log("📹 ScreenRecordingDataSource::removeUpload screenId $screenId folderIsDeleted $folderIsDeleted")
    }

    private fun List<ScreenshotData>.endLastFocus(endTime: Long): List<ScreenshotData> {
        val last = lastOrNull() ?: return this
        return dropLast(1) + last.copy(focusTimeInNanos = endTime - last.startFocusTimeInMillis)
    }
}
