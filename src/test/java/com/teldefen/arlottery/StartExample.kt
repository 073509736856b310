package com.teldefen.arlottery

import android.os.Looper
import androidx.startup.InitializationProvider
import api.standin.ApiStandIn
import app.core.SessionStore
import app.sdk.core.SdkCore
import app.decibel.flutter.AccountInitMessage
import app.decibel.flutter.DecibelApi
import app.decibel.flutter.ScreenEndMessage
import app.decibel.flutter.ScreenStartMessage
import app.decibel.flutter.StringDimensionMessage
import customer.consent.MemoryConsentDataSource
import events.SessionUrlSource
import io.flutter.plugin.common.BasicMessageChannel
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The app's start under Robolectric: the host creates the manifest's providers (WorkManager's
 * start-up included) with the SDK's base URLs on the local API stand-in, starts MainActivity and
 * its splash, then plays the Dart side over the channels and prints what comes back.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {

    /** Runs the main looper until [condition] holds (10 s at most); false if it never did. */
    private fun waitFor(condition: () -> Boolean): Boolean {
        // The deadline is checked only after a failed condition, so a condition already true
        // returns at once.
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            if (System.currentTimeMillis() > end) return false
            // Each pass runs the pending main-looper tasks, then sleeps 20 ms so other threads can
            // make progress.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        return true
    }

    @Test
    fun start() {
        val api = ApiStandIn.pointSdkAtShared()
        AppHost.startProviders()
        // The androidx.startup provider, under the authority the manifest gives it.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.teldefen.arlottery.androidx-startup")

        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val engine = main.flutterEngine!!
        val splash = Robolectric.buildActivity(SplashScreenActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        println("started ${main.localClassName}, then ${splash.localClassName}")

        for (method in listOf("invoke_splash", "finish_splash", "open_settings")) {
            val (kind, value) = engine.dartInvoke("com.scientificgames", method).answer!!
            // Prints the answer kind and, when there is one, its value.
            println("com.scientificgames $method -> $kind${value?.let { " $it" } ?: ""}")
        }
        shadowOf(Looper.getMainLooper()).idle()
        println("splash finished: ${splash.isFinishing}")

        // Each message goes on the Pigeon channel for that DecibelApi method, wrapped in a
        // one-element list. The reply is printed whenever it comes.
        fun send(method: String, message: Any) =
            BasicMessageChannel(engine.dartExecutor.dartMessenger, "dev.flutter.pigeon.DecibelApi.$method", DecibelApi.codec)
                .send(listOf(message)) { println("DecibelApi.$method -> $it") }

        send("initAccountWithConsents", AccountInitMessage(1001, 2002, listOf(0)))
        // Waits until the account id sent above is on the session and consents are stored.
        waitFor { SessionStore.getSession().accountId == 1001L && MemoryConsentDataSource.consents.isNotEmpty() }
        // Waits until a published session URL contains the current local session id.
        waitFor { SessionUrlSource.flow.replayCache.any { SessionStore.getSession().localSessionId in it } }
        val url = SessionUrlSource.flow.replayCache.lastOrNull()
        println("session ${SessionStore.getSession().localSessionId} at $url, consents ${MemoryConsentDataSource.consents}")
        val screenId = 7L
        send("startScreen", ScreenStartMessage(screenId, "Draws", System.currentTimeMillis()))
        // Reads the screen's collections; the waits below look for the screen name and the
        // dimension value in them.
        fun stored() = runBlocking { SdkCore.sdkCoreImpl.realmRepository.getCollections(screenId) }
        waitFor { "Draws" in stored() }
        send("setStringDimension", StringDimensionMessage("game", "pick3"))
        println("dimension stored for screen $screenId: ${waitFor { "pick3" in stored() }}")
        // The end time is one second after now, later than the start time sent above.
        send("endScreen", ScreenEndMessage(screenId, "Draws", System.currentTimeMillis() + 1_000))
        val uploaded = waitFor { api.sessionUploads.any { it.fileName == "$screenId.json" } }
        println("screen $screenId uploaded to the collection API: $uploaded")
        print(api.summary())
    }
}
