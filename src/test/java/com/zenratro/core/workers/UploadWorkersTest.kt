package com.zenratro.core.workers

import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import api.standin.ApiStandIn.Route
import app.core.ScreenRegistry
import app.recording.ScreenRecordingDataSource
import app.sdk.core.SdkCore
import errors.ScreenHttpError
import errors.ScreenHttpErrorStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import upload.UploadTasks
import upload.UploadTestSupport.PROPERTY_ID
import upload.UploadTestSupport.api
import upload.UploadTestSupport.await
import upload.UploadTestSupport.checkSessionsFrom
import upload.UploadTestSupport.startSdk
import upload.UploadTestSupport.storeEndedScreen

@RunWith(RobolectricTestRunner::class)
class UploadWorkersTest {
    private lateinit var sdk: SdkCore

    @Suppress("UNCHECKED_CAST")
    private val screenInfoWorker =
        Class.forName("com.zenratro.core.workers.UploadScreenInfoWorker") as Class<out ListenableWorker>
    private val videoWorker = UploadVideoWorker::class.java

    @Before
    fun setUp() {
        sdk = startSdk()
        api.reset()
    }

    @Test
    fun anEndedScreenIsUploadedThroughWorkManagerAndItsDataClearedOnSuccess() {
        val screenId = storeEndedScreen(sdk, "upload-job-session", "UploadJob", 2_000_000_000L)
        val folder = ScreenRecordingDataSource.getScreenRecording(screenId)!!.rootFile
        // An HTTP error stored for the screen, so the clean-up checks below can show it removed.
        ScreenHttpErrorStore.putErrorForScreen(screenId, ScreenHttpError("404", "http://127.0.0.1/x"))
        val events = runBlocking { sdk.realmRepository.getCollections(screenId) }

        // Called with true, as opposed to the false call further down for the screen without a
        // video.
        UploadTasks(sdk).uploadScreen(ScreenRegistry.getScreen(screenId)!!, true)

        // The video worker ends by removing the stored screen.
        await("the screen's upload") { runBlocking { sdk.realmRepository.getSession(screenId) } == null }
        val upload = api.sessionUploads.single { it.fileName == "$screenId.json" }
        assertEquals(PROPERTY_ID, upload.propertyId)
        assertEquals("upload-job-session", upload.sid)
        assertEquals("lead-upload-job-session", upload.lid)
        assertEquals(events, upload.json)
        val video = api.videos.single { it.videoName == "$screenId" }
        assertEquals(listOf("0.webp"), video.images.map { it.fileName })
        // The 2_000_000_000L focus time becomes a 2.0 loop on the one screenshot.
        assertEquals("""[{"image":"0.webp","loop":2.0}]""", video.imdur)
        assertEquals("upload-job-session", video.sid)
        // Clean-up: memory, screenshot files and the stored screen.
        assertNull(ScreenRegistry.getScreen(screenId))
        assertNull(ScreenHttpErrorStore.getErrorForScreen(screenId))
        assertNull(ScreenRecordingDataSource.getScreenRecording(screenId))
        assertFalse(folder.exists())

        // Without a video, the screen info worker removes the stored screen, and a later session
        // has nothing of it to send again.
        val noVideoId = storeEndedScreen(sdk, "upload-job-no-video", "UploadJob")
        UploadTasks(sdk).uploadScreen(ScreenRegistry.getScreen(noVideoId)!!, false)
        await("the stored screen's removal") { runBlocking { sdk.realmRepository.getSession(noVideoId) } == null }
        // Sent exactly once; after the reset, a later session check sends nothing for it, so it
        // was removed rather than left for a resend.
        assertEquals(1, api.sessionUploads.count { it.fileName == "$noVideoId.json" })
        api.reset()
        checkSessionsFrom(sdk, "upload-job-later")
        assertEquals(emptyList<Any>(), api.exchanges.filter { it.sid == "upload-job-no-video" })
    }

    @Test
    fun serverErrorsRetryOtherFailuresStopAndTheFifthRetryGivesUpAndClears() {
        // status code, runAttemptCount, retried
        val cases = listOf(
            Triple(500, 0, true), Triple(502, 1, true), Triple(503, 2, true), Triple(504, 4, true),
            Triple(501, 0, false), Triple(400, 0, false), Triple(404, 3, false), Triple(503, 5, false),
        )
        for (worker in listOf(screenInfoWorker, videoWorker)) {
            for ((code, attempt, retried) in cases) {
                val screenId = storeEndedScreen(sdk, "rules-session", "Rules", 500_000_000L)
                // Sets the next answer on the route this worker uses to the case's status code.
                api.answerNext(if (worker == videoWorker) Route.VIDEOS else Route.SESSION_UPLOAD, code)

                val result = runWorker(worker, screenId, "Rules", attempt)

                val case = "${worker.simpleName} answered $code on attempt $attempt"
                // 5xx codes retry below attempt 5, while 501 and the 4xx codes end as success. 503
                // at attempt 5 gives up and also ends as success.
                assertEquals(case, if (retried) ListenableWorker.Result.retry() else ListenableWorker.Result.success(), result)
                val kept = if (worker == videoWorker) ScreenRecordingDataSource.getScreenRecording(screenId) != null
                else ScreenRegistry.getScreen(screenId) != null
                // Data is kept only when the worker will retry. Success, including giving up,
                // clears the screen info or the recording.
                assertEquals(case, retried, kept)
            }
        }
    }

    @Test
    fun aScreenWithoutStoredSessionFailsAndKeepsItsData() {
        // A fresh id that is only put into the registry, with nothing stored for it.
        val screenId = System.nanoTime()
        ScreenRegistry.putScreen(screenId, app.config.ScreenInfo(id = screenId, name = "NoSession"))
        for (worker in listOf(screenInfoWorker, videoWorker)) {
            assertEquals(ListenableWorker.Result.failure(), runWorker(worker, screenId, "NoSession", 0))
        }
        assertNotNull(ScreenRegistry.getScreen(screenId))
        // Apart from session-info requests, neither worker sent anything.
        assertEquals(emptyList<Any>(), api.exchanges.filter { it.path != Route.SESSION_INFO.path })
    }

    @Test
    fun onlyASingleScreenshotOfAtMostOneSecondSendsTheFilteredEvents() {
        val cases = listOf(
            longArrayOf(1_000_000_000L) to true,
            longArrayOf(800_000_000L) to true,
            longArrayOf(1_200_000_000L) to false,
            longArrayOf(500_000_000L, 500_000_000L) to false,
        )
        for ((focusTimes, filtered) in cases) {
            // The focus times are spread as varargs, one screenshot each.
            val screenId = storeEndedScreen(sdk, "filter-session", "Filter", *focusTimes)
            val all = runBlocking { sdk.realmRepository.getCollections(screenId) }
            val basic = runBlocking { sdk.realmRepository.filterCollections(screenId) }
            // The stored HTTP error event is what the filter leaves out.
            assertNotEquals(all, basic)

            assertEquals(ListenableWorker.Result.success(), runWorker(screenInfoWorker, screenId, "Filter", 0))

            val sent = api.sessionUploads.single { it.fileName == "$screenId.json" }.json
            // A single screenshot with a focus time of at most 1_000_000_000L sends the filtered
            // events. A longer one, or two screenshots, sends them all.
            assertEquals("focus times ${focusTimes.toList()}", if (filtered) basic else all, sent)
        }
    }

    @Test
    fun aScreenWithoutScreenshotsSendsThePlaceholderImage() {
        val screenId = storeEndedScreen(sdk, "placeholder-session", "NoShots")
        // Removes the screen's recording so that the video worker has no screenshot of its own.
        ScreenRecordingDataSource.removeUpload(screenId, sdk.logger)
        // The recordings folder of this test's application, as session replay makes it at the start.
        java.io.File(RuntimeEnvironment.getApplication().filesDir, "recordings").mkdirs()

        assertEquals(ListenableWorker.Result.success(), runWorker(videoWorker, screenId, "NoShots", 0))

        val video = api.videos.single { it.videoName == "$screenId" }
        assertEquals(listOf("no-screenshot-available.webp"), video.images.map { it.fileName })
        // With no screenshots, the placeholder image is sent with a 0.5 loop.
        assertEquals("""[{"image":"no-screenshot-available.webp","loop":0.5}]""", video.imdur)
    }

    // Both workers read the screen id and name under the same keys.
    private fun runWorker(worker: Class<out ListenableWorker>, screenId: Long, screenName: String, attempt: Int) =
        TestListenableWorkerBuilder.from(RuntimeEnvironment.getApplication(), worker)
            .setInputData(UploadVideoWorker.createInputData(screenId, screenName))
            .setRunAttemptCount(attempt)
            .build()
            .startWork()
            .get()
}
