package upload

import android.content.ContentProvider
import android.os.Looper
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import api.standin.ApiStandIn
import app.config.Customer
import app.config.Multiplatform
import app.config.ScreenInfo
import app.core.ScreenRegistry
import app.core.SessionStore
import app.lifecycle.ApplicationHolder
import app.model.ScreenshotData
import app.model2.AccountSettings
import app.model2.Session
import app.observers.PreviousSessions
import app.recording.ScreenRecordingDataSource
import app.sdk.core.SdkCore
import customer.consent.MemoryConsentDataSource
import com.zenratro.builder.prod.Decibel
import io.realm.Realm
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.runBlocking
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import tasks.SessionTasks

/**
 * What the network, upload, crash and previous-session tests share: the host's start (its
 * providers, WorkManager for tests), the SDK pointed at the API stand-in, and stored screens.
 */
object UploadTestSupport {
    const val ACCOUNT_ID = 41L
    const val PROPERTY_ID = 42L

    val api: ApiStandIn get() = ApiStandIn.shared

    /**
     * The SDK's core as the program built it for Decibel.sdk, its base URLs on the stand-in; the
     * application known and its activities tracked as the host's start does it.
     */
    fun startSdk(): SdkCore {
        ApiStandIn.pointSdkAtShared()
        ApplicationHolder.setApplication(RuntimeEnvironment.getApplication())
        setupProvider("LastActivityProvider")
        if (!WorkManager.isInitialized()) {
            WorkManagerTestInitHelper.initializeTestWorkManager(
                RuntimeEnvironment.getApplication(),
                Configuration.Builder().setExecutor(SynchronousExecutor()).build()
            )
        }
        Decibel.sdk
        return SdkCore.sdkCoreImpl
    }

    /**
     * Decibel.sdk.initialize for a native app on a device with no customer yet, waiting until its
     * new session is created, its information fetched and applied and its consents set, so
     * nothing of it runs on later.
     */
    fun initializeSdk(): Customer {
        val customer = Customer(ACCOUNT_ID, PROPERTY_ID)
        val fetched = api.sessionInfoRequests.size
        // A device with no customer stored yet, so the consents given here are the ones kept.
        Realm.getDefaultInstance().use { realm ->
            realm.executeTransaction { it.where(AccountSettings::class.java).findAll().deleteAllFromRealm() }
        }
        Decibel.sdk.initialize(customer, Multiplatform())
        val workManager = WorkManager.getInstance(RuntimeEnvironment.getApplication())
        await("the new session, its information and consents") {
            SessionStore.getSession().localSessionId == customer.userId &&
                api.sessionInfoRequests.size > fetched &&
                workManager.getWorkInfosForUniqueWork(SessionTasks.WORK_NAME).get().all { it.state.isFinished } &&
                MemoryConsentDataSource.consents.let { it.isNotEmpty() && it.all { consent -> consent.enabled } }
        }
        return customer
    }

    /** The store keeps a single customer: one another test left gives way to this one. */
    private fun keepOnlyThisCustomer() = Realm.getDefaultInstance().use { realm ->
        if (realm.where(AccountSettings::class.java).equalTo("accountId", ACCOUNT_ID).findFirst() == null) {
            realm.executeTransaction { it.where(AccountSettings::class.java).findAll().deleteAllFromRealm() }
        }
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
        val customer = Customer(ACCOUNT_ID, PROPERTY_ID).apply { userId = sessionId }
        // Native platform: focus times are nanoseconds.
        SessionStore.updateSession(ACCOUNT_ID, PROPERTY_ID, localSessionId = sessionId, platform = Multiplatform())
        val repository = sdk.realmRepository
        keepOnlyThisCustomer()
        repository.saveCustomer(customer)
        val stored = Realm.getDefaultInstance().use { it.where(Session::class.java).equalTo("id", sessionId).findFirst() != null }
        if (!stored) repository.saveSession(customer, "lead-$sessionId")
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

    /** Runs PreviousSessions' check from a later session and waits for every upload it started. */
    fun checkSessionsFrom(sdk: SdkCore, currentSessionId: String) {
        val sdkSession = Job()
        SessionStore.updateSession(localSessionId = currentSessionId)
        PreviousSessions.initialize(sdk, CoroutineScope(sdkSession), SessionStore, ScreenRecordingDataSource)
            .checkSessionsToBeSent()
        runBlocking {
            while (true) {
                val running = sdkSession.children.filter { it.isActive }.toList()
                if (running.isEmpty()) break
                running.joinAll()
            }
        }
    }

    /** Waits (10 s at most) until condition holds, running the main looper meanwhile. */
    fun await(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what\n${api.summary()}")
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }
}
