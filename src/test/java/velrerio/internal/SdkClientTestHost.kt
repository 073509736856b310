package velrerio.internal

import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import api.standin.ApiStandIn
import app.config.Customer
import app.config.Multiplatform
import app.core.ScreenRegistry
import app.model2.AccountSettings
import app.sdk.core.SdkCore
import app.types.RecordingScope
import com.teldefen.arlottery.AppHost
import com.zenratro.builder.prod.Decibel
import events.SessionUrlSource
import io.realm.Realm
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.robolectric.RuntimeEnvironment
import upload.UploadTestSupport.await

/**
 * The host's part for the SDK client tests: the manifest's providers, WorkManager for tests, and
 * Decibel.sdk built with its base URLs on the API stand-in.
 */
object SdkClientTestHost {
    /** The store keeps a single customer, so every test uses this one (as the other tests do). */
    val customer get() = Customer(41L, 42L)

    val api: ApiStandIn get() = ApiStandIn.shared

    fun start(): SdkCore {
        ApiStandIn.pointSdkAtShared().reset()
        AppHost.startProviders()
        WorkManagerTestInitHelper.initializeTestWorkManager(
            RuntimeEnvironment.getApplication(),
            Configuration.Builder().setExecutor(SynchronousExecutor()).build()
        )
        Decibel.sdk
        // A device with no customer stored yet: the store keeps a single customer.
        Realm.getDefaultInstance().use { realm ->
            realm.executeTransaction { it.where(AccountSettings::class.java).findAll().deleteAllFromRealm() }
        }
        // Screens registered by earlier tests would be taken as the current one.
        ScreenRegistry.getScreens().keys.toList().forEach(ScreenRegistry::removeScreen)
        return SdkCore.sdkCoreImpl
    }

    /** Initialises a customer through Decibel.sdk and waits for its session URL and consents. */
    fun initialize(customer: Customer, consents: List<RecordingScope>, platform: Multiplatform): String {
        Decibel.sdk.initializeCustomer(customer, consents, platform)
        val url = runBlocking { withTimeout(10_000) { SessionUrlSource.flow.first { customer.userId in it } } }
        // Consents left in memory by an earlier test don't count: wait for the ones saved with this customer.
        await("consents") { runBlocking { SdkCore.sdkCoreImpl.realmRepository.getCustomerConsent() }.size == 3 }
        return url
    }
}
