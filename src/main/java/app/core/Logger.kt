package app.core

/**
 * Logger
 *
 * Basic Logger interface
 */
interface Logger {
    /**
     * Logs a message
     *
     * @param message Simple string message to log
     * @param error Optional error of type [Throwable] to log with message
     */
    fun log(
        message: String,
        error: Throwable? = null,
    )
}
