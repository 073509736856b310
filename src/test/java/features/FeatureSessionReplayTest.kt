package features

import android.app.Activity
import android.os.Bundle
import android.os.Looper
import android.widget.TextView
import app.config.Customer
import app.config.Multiplatform
import app.core.ScreenRegistry
import app.recording.ScreenRecordingDataSource
import app.types.RecordingScope
import com.zenratro.builder.prod.Decibel
import customer.consent.MemoryConsentDataSource
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import upload.UploadTestSupport.ACCOUNT_ID
import upload.UploadTestSupport.PROPERTY_ID
import upload.UploadTestSupport.await
import upload.UploadTestSupport.startSdk

class ReplayActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(TextView(this).apply { text = "secret" })
    }
}

@RunWith(RobolectricTestRunner::class)
class FeatureSessionReplayTest {
    @Test
    fun aTrackedActivityLayoutIsSavedAsAScreenshotAndRecorded() {
        startSdk()
        Decibel.sdk.initializeCustomer(Customer(ACCOUNT_ID, PROPERTY_ID), listOf(RecordingScope.ALL), Multiplatform())
        await("consents") { MemoryConsentDataSource.consents.isNotEmpty() }
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        val controller = Robolectric.buildActivity(ReplayActivity::class.java).setup()
        val activity = controller.get()
        activity.window.decorView.viewTreeObserver.dispatchOnGlobalLayout()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        val id = ScreenRegistry.findScreenByName("ReplayActivity").id
        println("id=$id")
        await("screenshot") { ScreenRecordingDataSource.getScreenRecording(id) != null }
        val rec = ScreenRecordingDataSource.getScreenRecording(id)!!
        println(rec)
        rec.screenshots.forEach { println("${it.file} ${it.file.length()}") }
    }
}
