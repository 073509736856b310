/*
 * Builds the multipart bodies that upload a screen's screenshots and the JSON upload request for
 * its collected data. buildUpload turns ids, the video name and the JSON-encoded loop list into
 * text parts beside the image parts. buildScreenUpload takes screenshots from the data source, or
 * a bundled placeholder image written once under the app's files directory when no recording
 * exists. buildRecordingUpload does the same from a Screen model, taking account and property ids
 * from SessionStore.
 */
package app.recording.util

import androidx.core.graphics.drawable.toBitmap
import app.config.UploadRequest
import app.core.SessionStore
import androidx.core.content.ContextCompat
import app.recording.ScreenRecordingDataSource
import app.lifecycle.ApplicationListeners
import app.model.ImageLoop
import app.model.ScreenRecording
import app.model.ScreenshotData
import app.model2.Screenshot
import app.model2.Session
import app.model2.Screen
import app.session.VideoInfoBody
import java.io.File
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody

/**
 * Loop entries and image parts are passed in the callers' order.
 */
private fun buildUpload(
    sid: String,
    lid: String,
    accountId: Long,
    propertyId: Long,
    videoName: String,
    loops: List<ImageLoop>,
    imageParts: List<MultipartBody.Part>,
): VideoInfoBody = VideoInfoBody(
    sid = sid.toPlainTextBody(),
    lid = lid.toPlainTextBody(),
    accountId = accountId.toString().toPlainTextBody(),
    propertyId = propertyId.toString().toPlainTextBody(),
    videoName = videoName.toPlainTextBody(),
    loops = Json.encodeToString(
        ListSerializer(ImageLoop.serializer()),
        loops,
    ).toPlainTextBody(),
    imageParts = imageParts,
)

/**
 * The request is always marked ended, named after the screen id, and carries ipHandling only when
 * it equals 1, otherwise null.
 */
internal fun Session.buildJsonPart(
    propertyId: Long,
    screenId: Long,
    collections: String,
): UploadRequest = UploadRequest(
    propertyId = propertyId,
    sid = id,
    lid = leadId,
    isEnded = 1,
    fileName = "$screenId.json",
    ipHandling = ipHandling.takeIf { it == 1 },
    jsonData = collections.toRequestBody("application/octet-stream".toMediaTypeOrNull(), 0),
)

internal fun Session.buildScreenUpload(
    accountId: Long,
    propertyId: Long,
    screenId: Long,
    screenRecordingDataSource: ScreenRecordingDataSource,
): VideoInfoBody {
    val recording: ScreenRecording? = screenRecordingDataSource.getScreenRecording(screenId)
    val imageParts: MutableList<MultipartBody.Part> = mutableListOf()
    val loops: MutableList<ImageLoop> = mutableListOf()

    // The placeholder is used only when there is no recording; an empty list uploads no images.
    if (recording != null) {
        // Missing files are skipped and only the first screenshot per file name is kept, so each
        // kept screenshot adds exactly one loop and one image part.
        recording.screenshots
            .filter { it.file.exists() }
            .distinctBy { it.file.name }
            .forEach { screenshot ->
                loops += screenshot.fromRecordingFile()
                imageParts += screenshot.file.toMultipartPart()
            }
    } else {
        val noScreensDirectory =
            File(File(ApplicationListeners.application?.filesDir, "recordings"), "no-screenshot-available")
        val file = File(noScreensDirectory, "no-screenshot-available.webp")
        // The placeholder image is written only when the directory is first created.
        if (!noScreensDirectory.exists()) {
            noScreensDirectory.mkdir()
            // Fill the placeholder directory with the bundled "no screenshot" image
            ApplicationListeners.application?.applicationContext?.let {
                val bitmap =
                    ContextCompat.getDrawable(it, app.sdk.core.R.drawable.no_screenshot_available)
                        ?.toBitmap() ?: return@let
                file.saveAsWebp(bitmap, 100)
            }
        }
        // The placeholder gets fixed timing values and becomes the upload's only loop and image.
        ScreenshotData(
            file = file,
            startFocusTimeInMillis = 500_000_000L,
            focusTimeInNanos = 500_000_000L,
        ).apply {
            loops += this.fromRecordingFile()
            imageParts += this.file.toMultipartPart()
        }
    }
    return buildUpload(
        sid = id,
        lid = leadId,
        accountId = accountId,
        propertyId = propertyId,
        videoName = "$screenId",
        loops = loops,
        imageParts = imageParts,
    )
}

fun Session.buildRecordingUpload(
    screenRecording: Screen,
): VideoInfoBody {

    val loops = mutableListOf<ImageLoop>()
    val screenshotParts = mutableListOf<MultipartBody.Part>()

    // A loop is added for every screenshot but a part only for files that exist, so the two lists
    // can differ in length.
    screenRecording.screenshots.forEach { screenshot: Screenshot ->
        loops += screenshot.fromScreenshot()
        File(screenshot.filePath).takeIf { it.exists() }
            ?.let { screenshotParts += it.toMultipartPart() }
    }

    return buildUpload(
        sid = id,
        lid = leadId,
        accountId = SessionStore.getSession().accountId,
        propertyId = SessionStore.getSession().propertyId,
        videoName = screenRecording.screenId.toString(),
        loops = loops,
        imageParts = screenshotParts,
    )
}
