/*
 * Tests that a failed session-info call is recorded in ScreenHttpErrorStore against the current
 * screen, and becomes an internal HTTP error event when that screen ends. setUp starts the SDK,
 * resets the recorded API and registers a screen named after a newly built activity's class, so
 * fetchSessionInfo has a current screen to attach errors to. api.answerNext makes the next
 * session-info call answer with a given status.
 */
package app.network

import android.app.Activity
import api.standin.ApiStandIn.Route
import app.config.Customer
import app.config.ScreenInfo
import app.core.Result
import app.core.ScreenRegistry
import app.sdk.core.SdkCore
import app.types.EventType
import com.zenratro.builder.prod.Decibel
import errors.ScreenHttpError
import errors.ScreenHttpErrorStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import upload.UploadTestSupport.ACCOUNT_ID
import upload.UploadTestSupport.PROPERTY_ID
import upload.UploadTestSupport.api
import upload.UploadTestSupport.await
import upload.UploadTestSupport.initializeSdk
import upload.UploadTestSupport.startSdk

@RunWith(RobolectricTestRunner::class)
class NetworkScreenHttpErrorTest {
    private lateinit var sdk: SdkCore
    private var screenId = 0L
    private lateinit var activityName: String

    @Before
    fun setUp() {
        sdk = startSdk()
        api.reset()
        // The screen of the current activity, found by the activity's class name.
        activityName = Robolectric.buildActivity(Activity::class.java).setup().get().javaClass.simpleName
        // nanoTime gives an id that differs from screens registered by earlier tests.
        screenId = System.nanoTime()
        ScreenRegistry.putScreen(screenId, ScreenInfo(id = screenId, name = activityName))
    }

    @Test
    fun anErrorAnswerThroughTheSdkClientIsSavedWithTheCurrentScreenAtItsEnd() {
        initializeSdk()
        // This value serves as the screen id and as its start time.
        val started = System.nanoTime()
        Decibel.sdk.startScreen(started, activityName, started)
        // Waits for the screen's stored session before the failing call is made.
        await("the started screen") { runBlocking { sdk.realmRepository.getSession(started) } != null }
        api.answerNext(Route.SESSION_INFO, 404)

        // The customer is built from the test account and property ids.
        val result = runBlocking { sdk.fetchSessionInfo(Customer(ACCOUNT_ID, PROPERTY_ID)) }

        assertEquals(404, (result as Result.Unexpected).code)
        // The stored error holds the status as text and the full request URL with its query.
        assertEquals(
            ScreenHttpError("404", "${api.collectionApiBaseUrl}session-info?accountId=$ACCOUNT_ID&propertyId=$PROPERTY_ID"),
            ScreenHttpErrorStore.getErrorForScreen(started)
        )
        Decibel.sdk.endScreen(started, activityName, System.nanoTime())
        await("the HTTP error event of the ended screen") {
            // The error is stored as an event only after the screen ends.
            runBlocking { sdk.realmRepository.getCollections(started) }.contains(EventType.INTERNAL_HTTP_ERROR.value)
        }
    }

    @Test
    fun only4xxAnd500AnswersAreKept() {
        // Statuses 400 to 499 and 500 are kept; 501, 503 and 200 are not.
        val answers = listOf(400 to true, 499 to true, 500 to true, 501 to false, 503 to false, 200 to false)
        for ((status, kept) in answers) {
            // Cleared on each round, so an error from the previous status cannot pass for this
            // one.
            ScreenHttpErrorStore.removeErrorForScreen(screenId)
            // No answer is queued for 200, so that call gets the usual answer.
            if (status != 200) api.answerNext(Route.SESSION_INFO, status)

            runBlocking { sdk.fetchSessionInfo(Customer(ACCOUNT_ID, PROPERTY_ID)) }

            // The message names the status, so a failure shows which round broke.
            assertEquals("status $status", if (kept) "$status" else null, ScreenHttpErrorStore.getErrorForScreen(screenId)?.statusCode)
        }
    }
}
