package app.lifecycle

import android.app.Application
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * Allows listeners to receive a notification when the application object becomes
 * available
 */
object ApplicationListeners {
    /**
     * A queued listener is called on every later non-null setApplicationAndNotify, because the
     * queue is not cleared.
     */
    val pendingListeners = ConcurrentLinkedQueue<(Application) -> Unit>()

    @JvmStatic
    val application: Application?
        get() = ApplicationHolder.getApplication()

    /**
     * Registers a listener. If the application is currently available, the listener
     * will be notified immediately, otherwise the listener will be called when the
     * app becomes available
     */
    @JvmStatic
    fun whenAvailable(listener: (Application) -> Unit) {
        // also returns the non-null application, so the listener is queued only when no
        // application is set.
        ApplicationHolder.getApplication()?.also(listener) ?: pendingListeners.add(listener)
    }
}
