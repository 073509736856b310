/*
 * Checks when the SDK's process-lifecycle observer starts a new session, and how session expiry is
 * measured. programObserver reads by reflection the observer the SDK itself registered, so the
 * test drives that same instance. A stop followed at once by a start keeps the session. A start
 * whose marked stop lies 30 minutes back clears the screen index and switches to a new local
 * session id, with every other session field equal. That new session is then stored and published
 * on SessionUrlSource.
 */
package app.observers

import app.config.Multiplatform
import app.core.SessionStore
import app.recording.ScreenIndexDataSource
import app.sdk.core.SdkCore
import app.session.SessionTimeDataSource
import app.types.RecordingScope
import com.zenratro.builder.prod.Decibel
import events.SessionUrlSource
import features.InvocationCounter
import java.util.Date
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import velrerio.internal.SdkClientTestHost
import upload.UploadTestSupport.await

@RunWith(RobolectricTestRunner::class)
class SessionLifecycleObserverTest {

    /** The observer the program registered on the process lifecycle. */
    private fun programObserver(): SessionLifecycleObserver {
        // Both fields are private, so each getDeclaredField needs isAccessible before get.
        val listeners = Decibel.sdk.javaClass.getDeclaredField("initializeGlobalListeners")
            .apply { isAccessible = true }.get(Decibel.sdk)
        return listeners.javaClass.getDeclaredField("sessionLifecycleObserver")
            .apply { isAccessible = true }.get(listeners) as SessionLifecycleObserver
    }

    @Test
    fun aStartAfterThirtyIdleMinutesBeginsANewSessionForTheSameCustomer() {
        val core: SdkCore = SdkClientTestHost.start()
        SdkClientTestHost.initialize(SdkClientTestHost.customer, listOf(RecordingScope.ALL), Multiplatform())
        val observer = programObserver()
        val first = SessionStore.getSession()
        // An index entry for a made-up screen id; its removal below shows that the new session
        // clears the screen index.
        ScreenIndexDataSource.addScreen(361_001L)

        observer.onStop()
        observer.onStart()
        assertEquals(first, SessionStore.getSession())

        // 1_800_000 ms is 30 minutes; the back-dated stop makes the next onStart see that much
        // idle time.
        observer.sessionTimeDataSource.markStop(Date(System.currentTimeMillis() - 1_800_000L))
        observer.onStart()
        assertNull(ScreenIndexDataSource.getIndex(361_001L))
        await("new session") { SessionStore.getSession().localSessionId != first.localSessionId }
        val next = SessionStore.getSession()
        assertEquals(first.copy(localSessionId = next.localSessionId), next)
        // The session is stored after it becomes the current one.
        await("the new session stored") {
            runBlocking { core.realmRepository.filterSessions("") }.any { it.id == next.localSessionId && it.leadId == first.leadId }
        }
        // Waits up to 10 s for a published URL list that contains the new session id.
        runBlocking { withTimeout(10_000) { SessionUrlSource.flow.first { next.localSessionId in it } } }

        // onResume is expected to raise the invocation counter by exactly one.
        val launches = InvocationCounter.counter
        observer.onResume()
        assertEquals(launches + 1, InvocationCounter.counter)
    }

    @Test
    fun aSessionExpiresAfterAtLeastTheTimeoutIdle() {
        val time = SessionTimeDataSource()
        time.markStart(Date(0))
        // With a start but no stop marked, the session is not expired.
        assertFalse(time.isSessionExpired(1800L))
        time.markStop(Date(1_000L))
        time.markStart(Date(1_000L + 1_799_999L))
        // Idle is 1_799_999 ms here, just under the 1800 s timeout.
        assertFalse(time.isSessionExpired(1800L))
        time.markStart(Date(1_000L + 1_800_000L))
        // Idle is exactly 1_800_000 ms, so reaching the timeout is already enough to expire.
        assertTrue(time.isSessionExpired(1800L))
    }
}
