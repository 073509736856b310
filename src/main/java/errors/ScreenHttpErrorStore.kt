/*
 * Keeps one HTTP error per screen id in a process-wide map; a new put replaces the old one, and
 * remove returns the error or null.
 */
package errors

object ScreenHttpErrorStore {
    private val screenHttpErrors = mutableMapOf<Long, ScreenHttpError>()
    fun getErrorForScreen(screenId: Long) = screenHttpErrors[screenId]

    fun putErrorForScreen(screenId: Long, screenHttpError: ScreenHttpError) {
        screenHttpErrors[screenId] = screenHttpError
    }

    fun removeErrorForScreen(screenId: Long) = screenHttpErrors.remove(screenId)
}
