/*
 * Cancels the job kept for a screen id and removes its entry; an absent id changes nothing.
 */
package app.recording.util

import kotlinx.coroutines.Job

internal fun MutableMap<Long, Job>.removeScreenEntry(screenId: Long) {
    this[screenId]?.cancel()
    remove(screenId)
}
