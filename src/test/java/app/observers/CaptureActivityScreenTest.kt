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
import features.FeatureTouch
import kotlinx.coroutines.runBlocking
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

/** Runs the program's start until its activity listener is registered with these consents. */
fun startCapture(vararg consents: RecordingScope): SdkCore {
    val sdk = startSdk()
    Decibel.sdk.initializeCustomer(Customer(ACCOUNT_ID, PROPERTY_ID), consents.toList(), Multiplatform())
    idleUntil("the activity listener") {
        val field = Application::class.java.getDeclaredField("mActivityLifecycleCallbacks").apply { isAccessible = true }
        (field.get(RuntimeEnvironment.getApplication()) as List<*>).any { it is ActivityLifecycleListener }
    }
    return sdk
}

/** Runs the main looper's tasks until condition holds (10 s at most). */
fun idleUntil(what: String, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

@RunWith(RobolectricTestRunner::class)
class CaptureActivityScreenTest {

    @Test
    fun aResumedActivityIsAScreenUntilItsPause() {
        val sdk = startCapture(RecordingScope.ALL)
        val controller = Robolectric.buildActivity(CaptureActivity::class.java).setup()
        val window = controller.get().window
        val screen = ScreenRegistry.findScreenByName("CaptureActivity")
        assertEquals(SourceType.ACTIVITY, screen.type)
        assertTrue(window.callback is FeatureTouch.TouchWindowCallback)
        idleUntil("the start event") { runBlocking { sdk.httpErrorsComponent.getCollections(screen.id) }.contains("\"screen\"") }
        idleUntil("the performance monitor") { MemoryUsageTracker.getMemoryUsage(screen.id).isNotEmpty() }

        controller.pause()

        assertFalse(window.callback is FeatureTouch.TouchWindowCallback)
        idleUntil("the upload") { api.sessionUploads.any { it.fileName == "${screen.id}.json" } }
        println(api.sessionUploads.single { it.fileName == "${screen.id}.json" }.json)
    }
}
