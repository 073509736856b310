package app.coroutines

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers

/**
 * Dispatcher Provider
 *
 * Gives the coroutine dispatchers [app.core.AppDispatchers] defaults to: the main thread for UI
 * work, the shared pool for CPU work and the I/O pool for blocking work.
 */
object DispatcherProvider {
    fun ui(): CoroutineContext = Dispatchers.Main

    fun background(): CoroutineContext = Dispatchers.Default

    fun io(): CoroutineContext = Dispatchers.IO
}
