package app.session

import java.util.Date
import java.util.concurrent.TimeUnit

/**
 * Keeps when the app last came to the foreground and last left it, to tell how long it stayed
 * idle in between.
 */
class SessionTimeDataSource {
    /**
     * @property start When the app last started (came to the foreground); null before the first.
     * @property stop When the app last stopped (went to the background); null before the first.
     */
    data class SessionTime(val start: Date? = null, val stop: Date? = null) {
        /**
         * Seconds from the last stop to the last start; 0 while either is missing or the start is
         * not after the stop.
         */
        fun idleSeconds(): Long {
            if (start == null || stop == null) return 0L
            return TimeUnit.MILLISECONDS.toSeconds(start.time - stop.time).coerceAtLeast(0L)
        }
    }

    @Volatile
    var sessionTime: SessionTime = SessionTime()
        private set

    fun markStart(date: Date) {
        sessionTime = sessionTime.copy(start = date)
    }

    fun markStop(date: Date) {
        sessionTime = sessionTime.copy(stop = date)
    }

    /**
     * True when the app stayed idle for at least [timeoutSeconds] before its last start.
     */
    fun isSessionExpired(timeoutSeconds: Long): Boolean = sessionTime.idleSeconds() >= timeoutSeconds
}
