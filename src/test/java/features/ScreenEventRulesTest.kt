/*
 * Checks that custom dimensions and goals are stored only for a screen that ScreenRegistry holds
 * under a non-empty name. It starts the SDK host for Flutter, starts a named screen and waits
 * until its start is stored. It then sends a dimension and a goal twice, once with the screen
 * removed and once with its name emptied, and expects the stored collections to be unchanged. With
 * the name restored, both values must appear.
 */
package features

import app.config.Multiplatform
import app.config.ScreenInfo
import app.core.ScreenRegistry
import app.model.CustomDimensionString
import app.types.Currency
import app.types.Platform
import app.types.RecordingScope
import com.zenratro.builder.prod.Decibel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import upload.UploadTestSupport.await
import velrerio.internal.SdkClientTestHost

@RunWith(RobolectricTestRunner::class)
class ScreenEventRulesTest {

    @Test
    fun dimensionsAndGoalsNeedARegisteredScreenWithAName() = runBlocking {
        val core = SdkClientTestHost.start()
        SdkClientTestHost.initialize(SdkClientTestHost.customer, listOf(RecordingScope.ALL), Multiplatform(Platform.FLUTTER))
        val screenId = 371_000L
        Decibel.sdk.startScreen(screenId, "Named", 1_000L)
        // Waits until the screen's start record with its name is stored, so that the snapshot
        // below already includes it.
        await("screen start") { """"sN":"Named"""" in runBlocking { core.realmRepository.getCollections(screenId) } }
        // The baseline that the two rejected sends must leave untouched.
        val stored = core.realmRepository.getCollections(screenId)
        val dimensions = CustomDimensionFeature(core, ScreenRegistry)
        val goals = GoalFeature(core, ScreenRegistry)
        suspend fun send() {
            dimensions.sendCustomDimension(CustomDimensionString("tier", "b"))
            goals.sendGoalInformation("lead", 1.0, Currency("USD"))
        }

        // First case: no entry in the registry at all.
        ScreenRegistry.removeScreen(screenId)
        send()
        // Second case: registered, but with an empty name.
        ScreenRegistry.putScreen(screenId, ScreenInfo(id = screenId, name = ""))
        send()
        assertEquals(stored, core.realmRepository.getCollections(screenId))

        ScreenRegistry.putScreen(screenId, ScreenInfo(id = screenId, name = "Named"))
        send()
        val saved = core.realmRepository.getCollections(screenId)
        // Once the name is back, both the dimension's name and value and the goal's id, currency
        // and value are found in the stored JSON.
        assertTrue(""""name":"tier","value":"b"""" in saved && """{"conid":"lead","conc":"USD","conv":1.0}""" in saved)
    }
}
