/*
 * Tests session replay capture. A tracked CaptureActivity's global layout leads to a saved WebP
 * screenshot only under the RECORD_SCREEN consent. ScreenshotCapturer draws a large display at
 * half size. FeatureSessionReplay saves screenshots from Flutter only with consent and a sampling
 * result that allows replay, and each screenshot's focus time runs until the next one. The helpers
 * share the singleton consent and sampling sources: consent() sets them before a capture, and
 * tearDown resets them. tearDown also pauses every controller in started so that no activity keeps
 * collecting.
 */
package features

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import app.config.CustomerConsent
import app.config.Params
import app.config.SamplingResult
import app.core.AppDispatchers
import app.core.NoOpLogger
import app.core.ScreenRegistry
import app.lifecycle.ApplicationHolder
import app.masking.AutoMaskingDataSource
import app.masking.ScreenMaskedViewsDataSource
import app.observers.CaptureActivity
import app.observers.startCapture
import app.recording.ScreenRecordingDataSource
import app.sampling.SamplingDataSource
import app.sampling.SamplingResultDataSource
import app.screenshot.ScreenshotCapturer
import app.types.RecordingScope
import customer.consent.MemoryConsentDataSource
import customer.consent.SamplingConsentChecker
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import upload.UploadTestSupport.await

@RunWith(RobolectricTestRunner::class)
class FeatureSessionReplayTest {
    /** Runs the main looper's due and delayed tasks (the 150 ms debounce) as time goes by. */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))

    /** Session replay built from the collaborators the SDK's assembly hands it. */
    private fun replay(): FeatureSessionReplay {
        // FeatureSessionReplay and its collaborators need the application to be set before they
        // are built.
        ApplicationHolder.setApplication(RuntimeEnvironment.getApplication())
        val logger = NoOpLogger()
        return FeatureSessionReplay(
            Params("http://localhost", "http://localhost", OkHttpClient.Builder(), AppDispatchers(), logger),
            CoroutineScope(Dispatchers.Default), ScreenRecordingDataSource, ScreenMaskedViewsDataSource,
            AutoMaskingDataSource, FeatureMasker(AutoMaskingDataSource, ScreenMaskedViewsDataSource, logger),
            ScreenshotCapturer(logger), SamplingConsentChecker(MemoryConsentDataSource, SamplingDataSource, SamplingResultDataSource)
        )
    }

    /**
     * Replaces all consents with a single enabled one for scope. replaySampled decides whether the
     * sampling result lets replay data be collected.
     */
    private fun consent(scope: RecordingScope, replaySampled: Boolean = true) {
        MemoryConsentDataSource.replaceConsents(listOf(CustomerConsent(scope, true)))
        SamplingResultDataSource.setSamplingResult(SamplingResult(isReplayDataCollectable = replaySampled))
        // Only applied when a sampling object is present, because of the safe call.
        SamplingDataSource.sampling?.shouldNotifyNotCollectReplay = false
    }

    /** Activities left resumed would keep collecting for later tests. */
    private val started = mutableListOf<org.robolectric.android.controller.ActivityController<CaptureActivity>>()

    @After
    fun tearDown() {
        started.forEach { it.pause() }
        MemoryConsentDataSource.replaceConsents(emptyList())
        SamplingResultDataSource.setSamplingResult(SamplingResult())
    }

    @Test
    fun layoutsOfATrackedActivityAreSavedAsWebpScreenshotsOfItsScreenOnlyWithTheRecordScreenConsent() {
        startCapture(RecordingScope.ALL)
        fun screenAfterLayout(): Long {
            // Pausing the previous controllers keeps a single activity resumed.
            started.forEach { it.pause() } // one activity is resumed at a time
            started.clear()
            val activity = Robolectric.buildActivity(CaptureActivity::class.java).setup().also { started += it }.get()
            // Firing the global layout is what asks for a screenshot. idle() then runs the
            // debounced capture.
            activity.window.decorView.viewTreeObserver.dispatchOnGlobalLayout()
            idle()
            // Looked up by name after the layout. The assertions below rely on each new activity
            // getting a screen id of its own.
            return ScreenRegistry.findScreenByName("CaptureActivity").id
        }
        // Under TRACK_SCREEN alone the screen is tracked but nothing is recorded, and the
        // assertion at the end checks this.
        consent(RecordingScope.TRACK_SCREEN)
        val untracked = screenAfterLayout()
        consent(RecordingScope.RECORD_SCREEN)
        val screenId = screenAfterLayout()

        // Capture finishes asynchronously, so the test polls while running the main looper.
        await("the recorded screenshot") { ScreenRecordingDataSource.getScreenRecording(screenId) != null }
        assertNull(ScreenRecordingDataSource.getScreenRecording(untracked))
        val recording = ScreenRecordingDataSource.getScreenRecording(screenId)!!
        // The SDK keeps the files folder of the application it was built with.
        assertTrue(recording.rootFile.path.endsWith("/files/recordings/$screenId-CaptureActivity"))
        val file = recording.screenshots.single().file
        assertEquals(recording.rootFile, file.parentFile)
        // The screenshot must be a non-empty WebP file inside the recording's folder.
        assertTrue(file.name.endsWith(".webp") && file.length() > 0)
    }

    @Test
    @Config(qualifiers = "xlarge")
    fun aLargeScreenIsCapturedWholeAtHalfSize() {
        ApplicationHolder.setApplication(RuntimeEnvironment.getApplication())
        // A small bitmap that the custom view draws. The shadow's description of the shot then
        // records how the drawing was scaled.
        val mark = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        activity.setContentView(object : View(activity) {
            override fun onDraw(canvas: Canvas) = canvas.drawBitmap(mark, 0f, 0f, null)
        })

        // The !! asserts that a shot is produced for a resumed activity.
        val shot = ScreenshotCapturer(NoOpLogger()).takeScreenshot(activity)!!

        val metrics = activity.resources.displayMetrics
        // Integer halves of the display metrics: a width of 1280 pixels, for example, would give
        // 640.
        assertEquals(metrics.widthPixels / 2 to metrics.heightPixels / 2, shot.width to shot.height)
        // The views are drawn at the same half scale (Robolectric's legacy graphics describe the drawing).
        assertTrue(shadowOf(shot).description.contains("scaled by (0.5,0.5)"))
    }

    @Test
    fun flutterScreenshotsNeedConsentAndSamplingAndEachKeepsFocusUntilTheNext() {
        val replay = replay()
        val png = ByteArrayOutputStream().also {
            // Encodes a 4 x 4 bitmap as PNG bytes, which stand in for the decoded screenshot
            // passed from Flutter.
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        // Using nanoTime as the id keeps this recording apart from recordings of other tests in
        // the shared data source.
        val screenId = System.nanoTime()

        consent(RecordingScope.TRACK_SCREEN)
        // With TRACK_SCREEN only, this screenshot is not saved.
        replay.saveDecodedScreenShot(png, screenId, "Home", 1_000L)
        consent(RecordingScope.RECORD_SCREEN, replaySampled = false)
        // With RECORD_SCREEN but replay not sampled, this one is not saved either. Both conditions
        // are therefore required.
        replay.saveDecodedScreenShot(png, screenId, "Home", 1_000L)
        assertNull(ScreenRecordingDataSource.getScreenRecording(screenId))

        consent(RecordingScope.RECORD_SCREEN)
        replay.saveDecodedScreenShot(png, screenId, "Home", 1_000L)
        await("the first screenshot") { ScreenRecordingDataSource.getScreenRecording(screenId) != null }
        idle() // the next file gets a later name
        // The later timestamp, 1 600 against 1 000, ends the first screenshot's focus.
        replay.saveDecodedScreenShot(png, screenId, "Home", 1_600L)
        await("the second screenshot") { ScreenRecordingDataSource.getScreenRecording(screenId)!!.screenshots.size == 2 }

        val recording = ScreenRecordingDataSource.getScreenRecording(screenId)!!
        // The focus time is the gap between the two timestamps: 1 600 - 1 000 = 600.
        assertEquals(600L, recording.screenshots[0].focusTimeInNanos)
        // Screenshots from Flutter go under filesDir, into recordings/<screen id>-<screen name>.
        assertEquals(File(RuntimeEnvironment.getApplication().filesDir, "recordings/$screenId-Home"), recording.rootFile)
        // The folder holds exactly the saved screenshot files and nothing else.
        assertEquals(recording.screenshots.map { it.file }.toSet(), recording.rootFile.listFiles()!!.toSet())
    }
}
