/*
 * Tests DecibelCrashReporter's handling of crashes on the main thread. setUp records the main
 * thread's own handler and the default handler, and tearDown puts both back because the reporter
 * takes over the main thread's handler. In the crash test a main-thread crash must save the crash
 * into the open root screen's records. It must also save the child screen's touches and the
 * screenshots of both screens, remove the root's index, and only then pass the same throwable on.
 */
package errors

import android.os.Looper
import app.config.Params
import app.config.ScreenInfo
import app.core.AppDispatchers
import app.core.NoOpLogger
import app.core.ScreenRegistry
import app.model.TouchEvent
import app.recording.ScreenIndexDataSource
import app.recording.ScreenRecordingDataSource
import app.sdk.core.SdkCore
import app.touch.TouchEventDataSource
import app.types.EventType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import upload.UploadTestSupport.api
import upload.UploadTestSupport.initializeSdk
import upload.UploadTestSupport.startSdk
import upload.UploadTestSupport.storeEndedScreen

@RunWith(RobolectricTestRunner::class)
class DecibelCrashReporterTest {
    private val mainThread = Looper.getMainLooper().thread
    /**
     * Null when the thread had no handler of its own.
     */
    private var mainHandler: Thread.UncaughtExceptionHandler? = null
    private var defaultHandler: Thread.UncaughtExceptionHandler? = null
    private lateinit var sdk: SdkCore

    @Before
    fun setUp() {
        // Without a handler of its own a thread answers with its group: nothing to restore then.
        mainHandler = mainThread.uncaughtExceptionHandler.takeIf { it !is ThreadGroup }
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
        sdk = startSdk()
    }

    @After
    fun tearDown() {
        mainThread.uncaughtExceptionHandler = mainHandler
        Thread.setDefaultUncaughtExceptionHandler(defaultHandler)
    }

    @Test
    fun initializeRegistersTheReporterForTheMainThread() {
        initializeSdk()

        assertTrue(mainThread.uncaughtExceptionHandler is DecibelCrashReporter)
    }

    @Test
    fun aMainThreadCrashSavesTheCrashTheOpenScreensAndTheirTouchesThenReachesThePreviousHandler() {
        val passedOn = mutableListOf<Throwable>()
        // A passed-on crash is collected here instead of ending the test run.
        Thread.setDefaultUncaughtExceptionHandler { _, throwable -> passedOn += throwable }
        // Registered screens are cleared first, so only the two screens set up below are open.
        ScreenRegistry.getScreens().keys.toList().forEach(ScreenRegistry::removeScreen)
        val rootId = storeEndedScreen(sdk, "crash-session", "CrashRoot", 300_000_000L)
        val childId = storeEndedScreen(sdk, "crash-session", "CrashChild", 400_000_000L, 500_000_000L)
        // The child is registered under the root, and its touch below is expected in the child's
        // saved records.
        ScreenRegistry.addChild(rootId, ScreenInfo(id = childId, name = "CrashChild"))
        TouchEventDataSource.addEvent(childId, TouchEvent(x = 1f, oX = 1f, y = 2f, oY = 2f, action = EventType.TOUCH_BEGIN.value, cf = 1))
        // The root's index entry, which the crash is expected to remove.
        ScreenIndexDataSource.addScreen(rootId)
        // The reporter is built and registered directly, without going through initializeSdk.
        crashReporter().registerHandler()
        val crash = IllegalStateException("boom on main")

        // Calls the installed handler synchronously on the test thread, so every effect can be
        // checked right after it.
        mainThread.uncaughtExceptionHandler!!.uncaughtException(mainThread, crash)

        assertEquals(listOf(crash), passedOn)
        assertEquals(null, ScreenIndexDataSource.getIndex(rootId))
        // Saved before the crash was passed on, which ends the process on a device.
        val repository = sdk.realmRepository
        assertTrue(runBlocking { repository.getCollections(rootId) }.contains("boom on main"))
        assertTrue(runBlocking { repository.getCollections(childId) }.contains("\"${EventType.TOUCH_BEGIN.value}\""))
        val savedScreenshots = runBlocking {
            listOf(rootId, childId).map { repository.getScreenRecording(it)?.screenshots?.size }
        }
        // The root is expected to have one saved screenshot and the child two.
        assertEquals(listOf(1, 2), savedScreenshots)
    }

    /**
     * Built with the test API's URLs, a new OkHttp builder, a no-op logger, a Default-dispatcher
     * scope and the shared registry and data-source objects.
     */
    private fun crashReporter() = DecibelCrashReporter(
        RuntimeEnvironment.getApplication(),
        Params(api.collectionApiBaseUrl, api.videoApiBaseUrl, OkHttpClient.Builder(), AppDispatchers(), NoOpLogger()),
        sdk,
        CoroutineScope(Dispatchers.Default),
        ScreenRegistry,
        ScreenRecordingDataSource,
        ScreenIndexDataSource,
        TouchEventDataSource
    )
}
