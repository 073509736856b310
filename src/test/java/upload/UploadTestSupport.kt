package upload

import android.content.ContentProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import api.standin.ApiStandIn
import app.config.Customer
import app.config.Multiplatform
import app.config.ScreenInfo
import app.core.ScreenRegistry
import app.core.SessionStore
import app.model.ScreenshotData
import app.recording.ScreenRecordingDataSource
import app.sdk.core.SdkCore
import com.zenratro.builder.prod.Decibel
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

/**
 * What the network, upload, crash and previous-session tests share: the host's start (its
 * providers, WorkManager for tests), the SDK pointed at the API stand-in, and stored screens.
 */
object UploadTestSupport {
    const val ACCOUNT_ID = 41L
    const val PROPERTY_ID = 42L

    val api: ApiStandIn get() = ApiStandIn.shared

    private val savedSessions = mutableSetOf<String>()

    /** The SDK's core as the program built it for Decibel.sdk, its base URLs on the stand-in. */
    fun startSdk(): SdkCore {
        ApiStandIn.pointSdkAtShared()
        setupProvider("AppContextProvider")
        setupProvider("LastActivityProvider")
        WorkManagerTestInitHelper.initializeTestWorkManager(
            RuntimeEnvironment.getApplication(),
            Configuration.Builder().setExecutor(SynchronousExecutor()).build()
        )
        Decibel.sdk
        return SdkCore.sdkCoreImpl
    }

    @Suppress("UNCHECKED_CAST")
    private fun setupProvider(name: String) {
        Robolectric.setupContentProvider(
            Class.forName("com.zenratro.common.internal.logic.providers.$name") as Class<ContentProvider>,
            "com.teldefen.arlottery.$name"
        )
    }

    /**
     * A screen as an ended screen is left for upload: stored in session sessionId with its start,
     * an HTTP error event and its end, registered in ScreenRegistry, with a recording of one
     * screenshot file per focus time (in nanoseconds).
     */
    fun storeEndedScreen(
        sdk: SdkCore,
        sessionId: String,
        screenName: String,
        vararg focusTimes: Long,
    ): Long = runBlocking {
        val screenId = System.nanoTime()
        val customer = Customer(ACCOUNT_ID, PROPERTY_ID)
        // Native platform: focus times are nanoseconds.
        SessionStore.updateSession(ACCOUNT_ID, PROPERTY_ID, localSessionId = sessionId, platform = Multiplatform())
        val repository = sdk.httpErrorsComponent
        repository.saveCustomer(customer)
        if (savedSessions.add(sessionId)) repository.saveSession(customer, sessionId)
        repository.saveAppMiscToScreen(screenId, screenName, 0, "key", 0L, "1.0")
        repository.saveCollection(screenId, app.model.InternalHttpErrorEvent("404"))
        repository.saveEndScreen(screenId, screenName)
        ScreenRegistry.putScreen(screenId, ScreenInfo(id = screenId, name = screenName))
        record(screenId, screenName, *focusTimes)
        screenId
    }

    /** Screenshot files in a folder of their own, each shown for its focus time. */
    fun record(screenId: Long, screenName: String, vararg focusTimes: Long): File {
        val folder = Files.createTempDirectory("$screenId-$screenName").toFile()
        var start = 1_000L
        focusTimes.forEachIndexed { index, focusTime ->
            val file = File(folder, "$index.webp").apply { writeBytes(byteArrayOf(index.toByte(), 1, 2, 3)) }
            ScreenRecordingDataSource.addScreenshot(screenId, folder, ScreenshotData(file, start, start))
            start += focusTime
        }
        ScreenRecordingDataSource.stopRecording(screenId, start)
        return folder
    }

    /** Waits (10 s at most) until condition holds. */
    fun await(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what\n${api.summary()}")
            Thread.sleep(20)
        }
    }
}
