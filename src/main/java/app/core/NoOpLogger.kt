package app.core

/**
 * No Op Logger
 *
 * Class which implements the [Logger] interface and performs no operation
 */
class NoOpLogger : Logger {
    /**
     * Logs a message
     *
     * @param message Simple string message to log
     * @param error Optional error of type [Throwable] to log with message
     */
    override fun log(message: String, error: Throwable?) = Unit
}
