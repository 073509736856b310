/*
 * Checks that each message of the Flutter plugin's pigeon API reaches the SDK and has its effect.
 * SdkClientTestHost is started before the main activity, and its api records the session uploads
 * the last steps wait for. send encodes a message with the API's codec on the channel of one
 * method, wrapped in a one-element list as the Dart side sends it. Effects are awaited in the
 * session store, the consent stores, a screen's stored collections and the screen recordings,
 * because the SDK applies them off the calling thread.
 */
package app.decibel.flutter

import android.graphics.Bitmap
import app.config.CustomerConsent
import app.core.SessionStore
import app.recording.ScreenRecordingDataSource
import app.types.Platform
import app.types.RecordingScope
import com.teldefen.arlottery.MainActivity
import customer.consent.MemoryConsentDataSource
import events.SessionUrlSource
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.BasicMessageChannel
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import velrerio.internal.SdkClientTestHost
import velrerio.internal.SdkClientTestHost.api
import upload.UploadTestSupport.await

@RunWith(RobolectricTestRunner::class)
class DecibelPluginTest {
    private lateinit var engine: FlutterEngine

    @Before
    fun setUp() {
        SdkClientTestHost.start()
        engine = Robolectric.buildActivity(MainActivity::class.java).setup().get().flutterEngine!!
    }

    /** Sends [message] to the DecibelApi [method] as Dart does, and returns the reply. */
    private fun send(method: String, message: Any?): Any? {
        // "none" stays if no reply arrives before send returns, which keeps a missing reply apart
        // from a null reply.
        var reply: Any? = "none"
        BasicMessageChannel(engine.dartExecutor.dartMessenger, "dev.flutter.pigeon.DecibelApi.$method", DecibelApi.codec)
            .send(listOf(message)) { reply = it }
        return reply
    }

    /**
     * Gives the screen's stored records as one JSON string, which the tests search for fragments.
     */
    private fun collections(screenId: Long) = runBlocking { app.sdk.core.SdkCore.sdkCoreImpl.realmRepository.getCollections(screenId) }

    @Test
    fun `J21 each DecibelApi message reaches the SDK`() {
        // A successful call with no result replies with a list that holds a single null.
        val done = listOf(null)
        assertEquals(done, send("initAccountWithConsents", AccountInitMessage(401, 402, listOf(0))))
        // The single consent index sent leads to three consents in the memory store.
        await("session") { SessionStore.getSession().accountId == 401L && MemoryConsentDataSource.consents.size == 3 }
        // The screen belongs to the new session once that session is stored and its info fetched.
        runBlocking { withTimeout(10_000) { SessionUrlSource.flow.first { SessionStore.getSession().localSessionId in it } } }
        // The consents are also saved to the repository, not only kept in memory.
        await("consents saved") { runBlocking { app.sdk.core.SdkCore.sdkCoreImpl.realmRepository.getCustomerConsent() }.size == 3 }
        assertEquals(Platform.FLUTTER, SessionStore.getSession().platform.type)

        assertEquals(done, send("revokeConsents", ConsentsMessage(listOf(1))))
        // Revoking index 1 disables the RECORD_SCREEN consent.
        await("revoked") { CustomerConsent(RecordingScope.RECORD_SCREEN, false) in MemoryConsentDataSource.consents }
        assertEquals(done, send("grantConsents", ConsentsMessage(listOf(0))))
        // Granting index 0 turns every consent back on.
        await("granted") { MemoryConsentDataSource.consents.all { it.enabled } }

        val screenId = 401_000L
        assertEquals(done, send("startScreen", ScreenStartMessage(screenId, "Draws", 1_000)))
        // Waits for the screen's name under the sN key in the stored records.
        await("screen") { """"sN":"Draws"""" in collections(screenId) }
        send("setStringDimension", StringDimensionMessage("plan", "gold"))
        send("setBooleanDimension", BooleanDimensionMessage("vip", true))
        send("setNumberDimension", NumberDimensionMessage("score", 2.5))
        send("setGoal", GoalMessage("ticket", 3.0))
        val expected = listOf(
            """"name":"plan","value":"gold"""", """"name":"vip","value":true""", """"name":"score","value":2.5""",
            """"conid":"ticket","""
        )
        // The dimensions and the goal are stored asynchronously, so the test waits until every
        // fragment is present.
        await("events") { collections(screenId).let { c -> expected.all { it in c } } }

        // A 4x4 PNG serves as the screenshot bytes.
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        assertEquals(done, send("sendScreenshot", ScreenshotMessage(png, screenId, "Draws", 1_000)))
        await("screenshot") { ScreenRecordingDataSource.getScreenRecording(screenId)?.screenshots?.size == 1 }

        assertEquals(done, send("endScreen", ScreenEndMessage(screenId, "Draws", 3_000)))
        // Ending the screen uploads its records as a file named after the screen id.
        await("upload") { api.sessionUploads.any { it.fileName == "$screenId.json" } }
    }

    @Test
    fun `consent indices map to scopes and bad or unheard messages get no success`() {
        // Five indices give three scopes, so two of them map to no scope.
        assertEquals(listOf(RecordingScope.ALL, RecordingScope.TRACK_SCREEN, RecordingScope.NONE), DecibelPlugin().mapConsents(listOf(0, 5, 2, -1, 3)))

        // A message of the wrong type is answered with the error's class, message and trace.
        val error = send("grantConsents", "all") as List<*>
        // The error reply holds the class name, the message and the trace, three entries in all.
        assertEquals("ClassCastException", error[0])
        assertTrue(error.size == 3)

        // With the handler set to null, the channel has no handler, and the reply is null rather
        // than a success or error list.
        DecibelApi.setUp(engine.dartExecutor.binaryMessenger, null)
        assertNull(send("setGoal", GoalMessage("ticket")))
    }
}
