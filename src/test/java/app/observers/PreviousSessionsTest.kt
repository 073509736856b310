package app.observers

import app.core.ScreenRegistry
import app.recording.ScreenRecordingDataSource
import app.sdk.core.SdkCore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import upload.UploadTestSupport.api
import upload.UploadTestSupport.checkSessionsFrom
import upload.UploadTestSupport.startSdk
import upload.UploadTestSupport.storeEndedScreen

@RunWith(RobolectricTestRunner::class)
class PreviousSessionsTest {
    private lateinit var sdk: SdkCore

    @Before
    fun setUp() {
        sdk = startSdk()
        api.reset()
    }

    @Test
    fun screensOfEarlierSessionsAreSentAgainAndRemovedOnSuccess() {
        val (screenId, folder) = storeEarlierScreen("earlier-session-ok")
        // Read before the check, since a successful resend removes the stored events.
        val events = runBlocking { sdk.realmRepository.getCollections(screenId) }

        checkSessionsFrom(sdk, "current-session-ok")

        assertEquals(events, api.sessionUploads.single { it.fileName == "$screenId.json" && it.sid == "earlier-session-ok" }.json)
        val video = api.videos.single { it.videoName == "$screenId" }
        assertEquals(listOf("0.webp"), video.images.map { it.fileName })
        // The 700_000_000L focus time passed when storing shows up here as a 0.7 loop.
        assertEquals("""[{"image":"0.webp","loop":0.7}]""", video.imdur)
        val repository = sdk.realmRepository
        assertTrue(runBlocking { repository.filterSessions("current-session-ok") }.none { it.id == "earlier-session-ok" })
        assertNull(runBlocking { repository.getScreenRecording(screenId) })
        assertFalse(folder.exists())
    }

    @Test
    fun aRefusedResendKeepsTheEarlierSessionForTheNextCheck() {
        val (screenId, folder) = storeEarlierScreen("earlier-session-refused")
        api.refuseSession("earlier-session-refused", 500)

        checkSessionsFrom(sdk, "current-session-refused")

        assertTrue(api.exchanges.any { it.sid == "earlier-session-refused" && it.status == 500 })
        assertEquals(emptyList<Any>(), api.videos.filter { it.sid == "earlier-session-refused" })
        val repository = sdk.realmRepository
        assertNotNull(runBlocking { repository.getSession(screenId) })
        assertNotNull(runBlocking { repository.getScreenRecording(screenId) })
        assertTrue(folder.exists())
    }

    /** A screen of an earlier session, stored with its recording as a crash leaves it. */
    private fun storeEarlierScreen(sessionId: String) = runBlocking {
        val screenId = storeEndedScreen(sdk, sessionId, "Earlier", 700_000_000L)
        val recording = ScreenRecordingDataSource.getScreenRecording(screenId)!!
        // Persists the screen's recording with it, so the resend has screenshots to send as well
        // as events.
        sdk.realmRepository.saveScreenshots(listOf(ScreenRegistry.getScreen(screenId)!!), listOf(recording))
        screenId to recording.rootFile
    }
}
