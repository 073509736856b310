package velrerio.internal

import android.app.Activity
import android.app.Application
import android.content.ContentProvider
import android.graphics.Bitmap
import android.os.Looper
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import api.standin.ApiStandIn
import app.config.Customer
import app.config.CustomerConsent
import app.config.Multiplatform
import app.core.ScreenRegistry
import app.core.SessionStore
import app.observers.ActivityLifecycleListener
import app.recording.ScreenRecordingDataSource
import app.sampling.SamplingDataSource
import app.sampling.SamplingResultDataSource
import app.sdk.core.SdkCore
import app.types.Currency
import app.types.Platform
import app.types.RecordingScope
import com.zenratro.builder.prod.Decibel
import customer.consent.MemoryConsentDataSource
import errors.DecibelCrashReporter
import events.SessionUrlSource
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SdkClientTest {
    private val api = ApiStandIn.pointSdkAtShared()
    private lateinit var core: SdkCore

    @Before
    fun startHost() {
        api.reset()
        listOf("AppContextProvider", "LastActivityProvider").forEach {
            @Suppress("UNCHECKED_CAST")
            Robolectric.setupContentProvider(
                Class.forName("com.zenratro.common.internal.logic.providers.$it") as Class<ContentProvider>,
                "com.teldefen.arlottery.$it"
            )
        }
        WorkManagerTestInitHelper.initializeTestWorkManager(
            RuntimeEnvironment.getApplication(),
            Configuration.Builder().setExecutor(SynchronousExecutor()).build()
        )
        Decibel.sdk
        core = SdkCore.sdkCoreImpl
        ScreenRegistry.getScreens().keys.toList().forEach(ScreenRegistry::removeScreen)
    }

    @Test
    fun explore() {
        api.sessionInfoSettings = ApiStandIn.SessionInfoSettings(dnsRecord = "collection.analytics.example")
        val customer = Customer(501L, 502L)
        Decibel.sdk.initialize(customer, Multiplatform(Platform.FLUTTER, "3.1.0"))
        val url = runBlocking { withTimeout(10_000) { SessionUrlSource.flow.first { customer.userId in it } } }
        println("URL $url")
        await("consents") { MemoryConsentDataSource.consents.isNotEmpty() }
        println(SessionStore.getSession())
        println(SamplingDataSource.sampling)
        println(SamplingResultDataSource.samplingResult)
        await("disk") { runBlocking { core.httpErrorsComponent.getCustomerConsent() }.isNotEmpty() }
        println(runBlocking { core.httpErrorsComponent.filterSessions("") }.map { it.id + "/" + it.leadId })
        val app = core.getContext() as Application
        println(Looper.getMainLooper().thread.uncaughtExceptionHandler)
        println((ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry).observerCount)

        val screenId = 7001L
        Decibel.sdk.startScreen(screenId, "Home", 1000L)
        await("screen") { runBlocking { core.httpErrorsComponent.getCollections(screenId) }.isNotEmpty() }
        Decibel.sdk.sendCustomDimension("plan", "gold")
        Decibel.sdk.sendCustomDimensionBoolean("vip", true)
        Decibel.sdk.sendCustomDimensionDouble("score", 2.5)
        Decibel.sdk.sendGoal("buy", 9.5, Currency("EUR"))
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        Decibel.sdk.saveScreenShot(png, screenId, "Home", 1000L)
        Thread.sleep(1500)
        println(runBlocking { core.httpErrorsComponent.getCollections(screenId) })
        println(ScreenRecordingDataSource.getScreenRecording(screenId))
        Decibel.sdk.endScreen(screenId, "Home", 3000L)
        await("upload") { api.sessionUploads.any { it.fileName == "$screenId.json" } }
        println(api.summary())
    }

    private fun await(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what\n${api.summary()}")
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }
}
