package velrerio.internal

import android.app.Activity
import android.app.Application
import android.graphics.Bitmap
import android.os.Looper
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.work.WorkInfo
import androidx.work.WorkManager
import api.standin.ApiStandIn
import app.config.CustomerConsent
import app.config.Multiplatform
import app.core.ScreenRegistry
import app.core.SessionStore
import app.observers.ActivityLifecycleListener
import app.recording.ScreenRecordingDataSource
import app.sampling.SamplingDataSource
import app.sampling.SamplingResultDataSource
import app.config.SamplingResult
import app.sdk.core.SdkCore
import app.session.dao.CustomerDaoImpl
import app.core.NoOpLogger
import app.types.Currency
import app.types.Platform
import app.types.RecordingScope
import app.types.SamplingDecision
import com.zenratro.builder.prod.Decibel
import customer.consent.MemoryConsentDataSource
import events.SessionUrlSource
import errors.DecibelCrashReporter
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import tasks.SessionTasks
import velrerio.internal.SdkClientTestHost.api
import upload.UploadTestSupport.await
import velrerio.internal.SdkClientTestHost.initialize

@RunWith(RobolectricTestRunner::class)
class SdkClientTest {
    /**
     * Replaced in every setUp with the core returned by SdkClientTestHost.start().
     */
    private lateinit var core: SdkCore
    /**
     * Same order as the consents stored after a full grant; the tests compare lists with equals,
     * so order matters.
     */
    private val all = listOf(RecordingScope.RECORD_SCREEN, RecordingScope.TRACK_SCREEN, RecordingScope.TRACK_FORM)

    @Before
    fun setUp() {
        core = SdkClientTestHost.start()
    }

    @Test
    fun initializeCreatesTheSessionFetchesItsInformationAndStartsTheListeners() {
        // Replay out of sample, decided by the server.
        api.sessionInfoSettings = ApiStandIn.SessionInfoSettings(
            replaySessionFlags = 4, replayLeadFlags = 4, dnsRecord = "collection.analytics.example"
        )
        val customer = SdkClientTestHost.customer
        // This is the SDK's own initialize with no consent list, unlike the host helper of the
        // same name that takes three arguments.
        Decibel.sdk.initialize(customer, Multiplatform(Platform.FLUTTER, "3.1.0"))
        // The local session id is already set when initialize returns; the server session arrives
        // later.
        assertEquals(customer.userId, SessionStore.getSession().localSessionId)

        // The session URL is published asynchronously; waits up to 10 s for one carrying this
        // customer's id.
        val url = runBlocking { withTimeout(10_000) { SessionUrlSource.flow.first { customer.userId in it } } }
        val session = SessionStore.getSession()
        // 41 and 42 come from SdkClientTestHost.customer, Customer(41L, 42L).
        assertEquals(listOf(41L, 42L, Platform.FLUTTER), listOf(session.accountId, session.propertyId, session.platform.type))
        assertEquals("https://portal.analytics.example/Sessions/View/di-${customer.userId}-${session.leadId}", url)
        val repository = core.realmRepository
        // The lead id is the stored one, kept for every session of this device.
        assertEquals(runBlocking { repository.getLeadId() }, session.leadId)
        assertNotNull(runBlocking { CustomerDaoImpl(NoOpLogger()).findCustomer(41L, 42L).first() })
        assertTrue(runBlocking { repository.filterSessions("") }.any { it.id == customer.userId && it.leadId == session.leadId })
        assertTrue(api.sessionInfoRequests.any { it.accountId == 41L && it.propertyId == 42L })
        // WorkManager runs on a SynchronousExecutor set up by the host, so the unique session work
        // has already finished; single() also fails if it was queued twice.
        val work = WorkManager.getInstance(core.getContext()).getWorkInfosForUniqueWork(SessionTasks.WORK_NAME).get()
        assertEquals(WorkInfo.State.SUCCEEDED, work.single().state)
        assertEquals(SamplingDecision.SERVER_OUT_OFF_SAMPLE, SamplingDataSource.sampling!!.replaySessionFlag)
        assertEquals(SamplingResult(true, true, false), SamplingResultDataSource.samplingResult)

        // The initialize call passed no consents, yet all three scopes end up granted.
        val consents = all.map { CustomerConsent(it, true) }
        assertEquals(consents, MemoryConsentDataSource.consents)
        // The disk copy is written after the in-memory one, so it is polled rather than asserted
        // at once.
        await("consents on disk") { runBlocking { repository.getCustomerConsent() } == consents }

        // Reads the private application field of SdkCoreImpl and Application's private callback
        // list, so registered listeners can be counted.
        val application = SdkCore.SdkCoreImpl::class.java.getDeclaredField("application")
            .apply { isAccessible = true }.get(core) as Application
        val callbacks = Application::class.java.getDeclaredField("mActivityLifecycleCallbacks")
            .apply { isAccessible = true }
        val processLifecycle = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry
        await("listeners") { (callbacks.get(application) as List<*>).any { it is ActivityLifecycleListener } }
        // Baseline for the restart check below.
        val observers = processLifecycle.observerCount
        assertTrue(observers > 0)
        assertTrue(Looper.getMainLooper().thread.uncaughtExceptionHandler is DecibelCrashReporter)

        // Starting again (a consent change restarts the listeners) registers nothing twice.
        Decibel.sdk.enableUserConsent(listOf(RecordingScope.ALL))
        // A restart gives no signal to wait on, so the test lets 500 ms pass before counting.
        val restarted = System.currentTimeMillis() + 500
        await("restart") { System.currentTimeMillis() > restarted }
        // Exactly one ActivityLifecycleListener, and an unchanged observer count, means the
        // restart replaced the listeners instead of adding them.
        assertEquals(1, (callbacks.get(application) as List<*>).count { it is ActivityLifecycleListener })
        assertEquals(observers, processLifecycle.observerCount)
    }

    @Test
    fun consentChangesFollowTheUpdateRulesInMemoryAndOnDisk() {
        // Waits for the session URL and for three consents saved with this customer.
        initialize(SdkClientTestHost.customer, listOf(RecordingScope.ALL), Multiplatform())
        val repository = core.realmRepository

        Decibel.sdk.disableUserConsent(listOf(RecordingScope.RECORD_SCREEN))
        // The revoked scope moves to the end as false, and the other two keep their order.
        val partial = listOf(
            CustomerConsent(RecordingScope.TRACK_SCREEN, true),
            CustomerConsent(RecordingScope.TRACK_FORM, true),
            CustomerConsent(RecordingScope.RECORD_SCREEN, false)
        )
        await("partial revoke") { MemoryConsentDataSource.consents == partial }
        await("partial revoke on disk") { runBlocking { repository.getCustomerConsent() } == partial }

        // An empty list grants every scope, giving back the full list in the order of all.
        Decibel.sdk.enableUserConsent(emptyList())
        val granted = all.map { CustomerConsent(it, true) }
        await("grant all") { MemoryConsentDataSource.consents == granted }
        await("grant all on disk") { runBlocking { repository.getCustomerConsent() } == granted }
    }

    @Test
    fun dimensionsAreStoredOnTheCurrentScreenAndUploadedWithIt() {
        // Each test uses its own screen id, so its upload is the file "321000.json", "331000.json"
        // or "341000.json".
        val screenId = startedScreen(321_000L, "Profile")

        Decibel.sdk.sendCustomDimension("plan", "gold")
        Decibel.sdk.sendCustomDimensionBoolean("vip", true)
        Decibel.sdk.sendCustomDimensionDouble("score", 2.5)

        // Each dimension is stored under "d" with its serialised class name, and its value keeps
        // its JSON type.
        val expected = listOf(
            """"d":{"type":"com.zenratro.core.data.models.CustomDimensionString","name":"plan","value":"gold"}""",
            """"d":{"type":"com.zenratro.core.data.models.CustomDimensionBoolean","name":"vip","value":true}""",
            """"d":{"type":"com.zenratro.core.data.models.CustomDimensionDouble","name":"score","value":2.5}"""
        )
        // getCollections returns the screen's stored events as text, so substring checks are
        // enough.
        await("dimensions") { runBlocking { core.realmRepository.getCollections(screenId) }.let { c -> expected.all { it in c } } }
        // The same fragments must appear both in storage and in the uploaded file.
        assertTrue(endedScreenUpload(screenId, "Profile").let { json -> expected.all { it in json } })
    }

    @Test
    fun goalsAreStoredOnTheCurrentScreenWithValueAndCurrency() {
        val screenId = startedScreen(331_000L, "Cart")

        Decibel.sdk.sendGoal("purchase", 19.99, Currency("EUR"))
        // A value of 0.0 and no currency leave the goal's defaults; a null currency clears it.
        Decibel.sdk.sendGoal("signup", 0.0, Currency.EMPTY)
        Decibel.sdk.sendGoal("visit", null, null)

        val expected = listOf(
            """{"conid":"purchase","conc":"EUR","conv":19.99}""",
            """{"conid":"signup","conc":"","conv":0.0}""",
            """{"conid":"visit","conc":null,"conv":null}"""
        )
        await("goals") { runBlocking { core.realmRepository.getCollections(screenId) }.let { c -> expected.all { it in c } } }
        assertTrue(endedScreenUpload(screenId, "Cart").let { json -> expected.all { it in json } })
    }

    @Test
    fun flutterScreensRegisterSaveScreenshotsAndEndWithTheirWindowHooks() {
        // A set-up activity gives the SDK a window whose callback it can hook.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Kept to compare by identity: the hook replaces the callback, and ending the screen puts
        // this one back.
        val original = activity.window.callback
        val screenId = startedScreen(341_000L, "Checkout")
        assertEquals("vt2b", ScreenRegistry.getScreen(screenId)!!.orientation)
        await("window hooks") { activity.window.callback !== original }

        // A 4×4 PNG stands in as a real screenshot.
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        Decibel.sdk.saveScreenShot(png, screenId, "Checkout", 1_000L)
        // Saving is asynchronous; the file written for the screenshot must exist on disk.
        await("screenshot") { ScreenRecordingDataSource.getScreenRecording(screenId)?.screenshots?.size == 1 }
        assertTrue(ScreenRecordingDataSource.getScreenRecording(screenId)!!.screenshots.single().file.exists())

        // A screen being uploaded takes no more screenshots.
        ScreenRegistry.getScreen(screenId)!!.uploading = true
        Decibel.sdk.saveScreenShot(png, screenId, "Checkout", 2_000L)
        // Nothing can be awaited when no screenshot is meant to appear, so a fixed pause lets any
        // stray save finish before counting.
        Thread.sleep(500)
        assertEquals(1, ScreenRecordingDataSource.getScreenRecording(screenId)!!.screenshots.size)
        // Cleared so that endScreen can upload this screen.
        ScreenRegistry.getScreen(screenId)!!.uploading = false

        val json = endedScreenUpload(screenId, "Checkout")
        // The uploaded events contain a screen event and an event of type "aE".
        assertTrue(""""t":"screen"""" in json && """"type":"aE"""" in json)
        await("window restored") { activity.window.callback === original }
        // The video is named after the screen id and carries the single screenshot taken before
        // uploading was set.
        await("video") { api.videos.any { it.videoName == "$screenId" && it.images.size == 1 } }
    }

    /** A Flutter screen started through Decibel.sdk for a newly initialised session. */
    private fun startedScreen(screenId: Long, name: String): Long {
        // Every screen test starts from a fresh session with all scopes and the Flutter platform.
        initialize(SdkClientTestHost.customer, listOf(RecordingScope.ALL), Multiplatform(Platform.FLUTTER, "3.1.0"))
        // Starts at 1 000 ms; endedScreenUpload ends it at 3 000 ms.
        Decibel.sdk.startScreen(screenId, name, 1_000L)
        // The stored "sN" event with the screen name shows that the start was recorded.
        await("screen start") { """"sN":"$name"""" in runBlocking { core.realmRepository.getCollections(screenId) } }
        return screenId
    }

    /** Ends the screen through Decibel.sdk and returns its events as the collection API received them. */
    private fun endedScreenUpload(screenId: Long, name: String): String {
        Decibel.sdk.endScreen(screenId, name, 3_000L)
        await("upload") { api.sessionUploads.any { it.fileName == "$screenId.json" } }
        // single() also fails if the screen was uploaded more than once.
        return api.sessionUploads.single { it.fileName == "$screenId.json" }.json
    }
}
