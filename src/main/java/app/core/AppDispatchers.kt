package app.core

import app.coroutines.DispatcherProvider
import kotlin.coroutines.CoroutineContext

/**
 * App Dispatchers
 *
 * Handles and holds the App's Coroutine Dispatchers
 *
 * @param ui Coroutine Context for UI tasks
 * @param background Coroutine Context for background thread tasks
 * @param io Coroutine Context for I/O thread tasks
 */
class AppDispatchers(
    val ui: CoroutineContext = DispatcherProvider.ui(),
    val background: CoroutineContext = DispatcherProvider.background(),
    val io: CoroutineContext = DispatcherProvider.io()
)
