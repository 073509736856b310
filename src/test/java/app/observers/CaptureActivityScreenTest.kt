package app.observers

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.Looper
import android.widget.TextView
import app.config.Customer
import app.config.Multiplatform
import app.core.ScreenRegistry
import app.sdk.core.SdkCore
import app.types.RecordingScope
import app.types.SourceType
import com.zenratro.builder.prod.Decibel
import java.time.Duration
import features.FeatureTouch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import performance.MemoryUsageTracker
import upload.UploadTestSupport.ACCOUNT_ID
import upload.UploadTestSupport.PROPERTY_ID
import upload.UploadTestSupport.api
import upload.UploadTestSupport.startSdk

class CaptureActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(TextView(this).apply { text = "capture" })
    }
}

/**
 * The host's start and initializeCustomer, until the program has registered its activity
 * listener; then exactly these consents (saved consents outlive a test, and win at initialize).
 */
fun startCapture(vararg consents: RecordingScope): SdkCore {
    val sdk = startSdk()
    // Robolectric gives each test a new Application, while the SDK is built once per process with
    // the first: point it at this test's, where the activities below live.
    sdk.javaClass.getDeclaredField("application").apply { isAccessible = true }
        .set(sdk, RuntimeEnvironment.getApplication())
    untilListenerRegisteredAfter("initializeCustomer") {
        Decibel.sdk.initializeCustomer(Customer(ACCOUNT_ID, PROPERTY_ID), consents.toList(), Multiplatform())
    }
    untilListenerRegisteredAfter("disableUserConsent") { Decibel.sdk.disableUserConsent(listOf(RecordingScope.NONE)) }
    untilListenerRegisteredAfter("enableUserConsent") { Decibel.sdk.enableUserConsent(consents.toList()) }
    return sdk
}

/**
 * Each of these calls ends by registering the activity listener again: waiting for that, no part
 * of the call is left running.
 */
private fun untilListenerRegisteredAfter(call: String, run: () -> Unit) {
    val app = RuntimeEnvironment.getApplication()
    fun listener() = (Application::class.java.getDeclaredField("mActivityLifecycleCallbacks")
        .apply { isAccessible = true }.get(app) as List<*>).filterIsInstance<ActivityLifecycleListener>().firstOrNull()
    listener()?.let(app::unregisterActivityLifecycleCallbacks)
    run()
    idleUntil("the activity listener after $call") { listener() != null }
}

/** Runs the main looper's tasks, its clock going on, until condition holds (10 s at most). */
fun idleUntil(what: String, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        Thread.sleep(10)
    }
}

/** The screen's stored records (t = type, d = data), as the upload reads them. */
fun SdkCore.records(screenId: Long): List<JsonObject> =
    Json.parseToJsonElement(runBlocking { realmRepository.getCollections(screenId) }).jsonArray.map { it.jsonObject }

/** The screen's records as the collection API received them (a successful upload removes the stored ones). */
fun uploadedRecords(screenId: Long): List<JsonObject> =
    api.sessionUploads.filter { it.fileName == "$screenId.json" }.flatMap { Json.parseToJsonElement(it.json).jsonArray.map { r -> r.jsonObject } }

fun List<JsonObject>.types(): List<String> = map { it["t"]!!.jsonPrimitive.content }

@RunWith(RobolectricTestRunner::class)
class CaptureActivityScreenTest {

    @Test
    fun aResumedActivityIsTrackedAsAScreenUntilItsPauseQueuesTheUpload() {
        val sdk = startCapture(RecordingScope.ALL)

        val controller = Robolectric.buildActivity(CaptureActivity::class.java).setup()

        val window = controller.get().window
        val screen = ScreenRegistry.findScreenByName("CaptureActivity")
        assertEquals(SourceType.ACTIVITY, screen.type)
        assertTrue(window.callback is FeatureTouch.TouchWindowCallback)
        idleUntil("the start event") { "screen" in sdk.records(screen.id).types() }
        idleUntil("the performance monitor") { MemoryUsageTracker.getMemoryUsage(screen.id).isNotEmpty() }

        controller.pause()

        // The window gets its own callback back, and the ended screen goes to the collection API.
        assertFalse(window.callback is FeatureTouch.TouchWindowCallback)
        idleUntil("the upload") { api.sessionUploads.any { it.fileName == "${screen.id}.json" } }
        val uploaded = Json.parseToJsonElement(api.sessionUploads.single { it.fileName == "${screen.id}.json" }.json)
        assertTrue(uploaded.toString(), "\"aE\"" in uploaded.toString() && "CaptureActivity" in uploaded.toString())
    }

    @Test
    fun withoutScreenConsentTheWindowIsLeftAloneAndNoScreenIsStored() {
        val sdk = startCapture(RecordingScope.NONE)

        val controller = Robolectric.buildActivity(CaptureActivity::class.java).setup()

        // The screen is registered, but neither wrapped nor stored.
        val screen = ScreenRegistry.findScreenByName("CaptureActivity")
        assertFalse(controller.get().window.callback is FeatureTouch.TouchWindowCallback)
        repeat(20) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)); Thread.sleep(10) }
        assertEquals(emptyList<String>(), sdk.records(screen.id).types())
        controller.pause()
    }
}
