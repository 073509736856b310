package app.touch

import app.model.TouchEvent

/**
 * Touch events collected per screen id, in the order they happened. Entries live until the
 * screen's data is uploaded and cleared.
 */
object TouchEventDataSource {
    private val events = mutableMapOf<Long, MutableList<TouchEvent>>()

    /**
     * The screen's stored list itself (it shows events added later); empty for an unknown screen.
     */
    @Synchronized
    fun getEvents(screenId: Long): List<TouchEvent> = events[screenId] ?: emptyList()

    @Synchronized
    fun addEvent(screenId: Long, event: TouchEvent) {
        events.getOrPut(screenId) { mutableListOf() }.add(event)
    }

    /**
     * Swaps the screen's latest event for the given one; does nothing when the screen has none.
     */
    @Synchronized
    fun replaceLast(screenId: Long, event: TouchEvent) {
        events[screenId]?.takeIf { it.isNotEmpty() }?.let { it[it.lastIndex] = event }
    }

    @Synchronized
    fun clear(screenId: Long) {
        events.remove(screenId)
    }
}
