/*
 * Ties lifecycle events to session bookkeeping. Start and stop times are recorded on ON_START and
 * ON_STOP, and a new session is created on start when the previous one has expired. Each resume
 * raises a global launch counter and calls PreviousSessions.checkSessionsToBeSent. The lifecycle
 * calls the annotated methods in its own order, so the expiry check in onStart runs before
 * onResume's counting for the same return to the foreground.
 */
package app.observers

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import app.config.Customer
import app.core.Logger
import app.core.SessionStore
import app.recording.ScreenIndexDataSource
import app.session.SessionTimeDataSource
import features.InvocationCounter
import java.util.Date
import usecase.CreateSessionUseCase

class SessionLifecycleObserver(
    val logger: Logger,
    val sessionTimeDataSource: SessionTimeDataSource,
    val sessionDataSource: SessionStore,
    val screenIndexDataSource: ScreenIndexDataSource,
    val createSession: CreateSessionUseCase
) : LifecycleObserver {

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    fun onCreate() {
        logger.log("♻️ DecibelLifecycleObserver -> onCreate method called.")
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy() {
        logger.log("♻️ DecibelLifecycleObserver -> onDestroy method called.")
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    fun onPause() {
        logger.log("♻️ DecibelLifecycleObserver -> onPause method called.")
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun onResume() {
        // The counter is logged before it is incremented, so the line shows the count from before
        // this resume.
        logger.log("♻️ DecibelLifecycleObserver -> onResume method called | appLaunches: ${InvocationCounter.counter}")
        InvocationCounter.increment()
        PreviousSessions.checkSessionsToBeSent()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onStart() {
        // The start is recorded before the expiry test, so isSessionExpired sees this start
        // already marked. 1800L is written separately in the log and in the check, so the two must
        // be changed together.
        sessionTimeDataSource.markStart(Date())
        logger.log("♻️ DecibelLifecycleObserver -> onStart method called. idleTime: ${sessionTimeDataSource.sessionTime.idleSeconds()} seconds sessionTimeout: ${sessionTimeDataSource.isSessionExpired(1800L)}")
        if (sessionTimeDataSource.isSessionExpired(1800L)) {
            // On expiry the screen index is cleared and a new session is created for the account,
            // property and lead read from the stored session.
            screenIndexDataSource.reset()
            val session = sessionDataSource.getSession()
            val customer = Customer(session.accountId, session.propertyId)
            createSession(customer, session.leadId)
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onStop() {
        logger.log("♻️ DecibelLifecycleObserver -> onStop method called.")
        sessionTimeDataSource.markStop(Date())
    }
}
