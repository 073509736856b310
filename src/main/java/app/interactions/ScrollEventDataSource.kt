package app.interactions

import app.model.TouchEvent

/**
 * The touch events of the current scroll gesture per screen id. The latest event holds the
 * screen's scroll offsets (oX, oY) and the finger position (x, y) they were measured at.
 */
object ScrollEventDataSource {
    private val events = mutableMapOf<Long, MutableList<TouchEvent>>()

    @Synchronized
    fun getEvents(screenId: Long): List<TouchEvent> = events[screenId]?.toList() ?: emptyList()

    @Synchronized
    fun addEvent(screenId: Long, event: TouchEvent) {
        events.getOrPut(screenId) { mutableListOf() }.add(event)
    }

    /**
     * Drops the screen's events, so the next added event starts a new gesture.
     */
    @Synchronized
    fun reset(screenId: Long) {
        events.remove(screenId)
    }

    /** Horizontal scroll offset after the latest event, 0 before any. */
    @Synchronized
    fun getScrollX(screenId: Long): Float = events[screenId]?.lastOrNull()?.oX ?: 0f

    /** Vertical scroll offset after the latest event, 0 before any. */
    @Synchronized
    fun getScrollY(screenId: Long): Float = events[screenId]?.lastOrNull()?.oY ?: 0f

    /** x of the latest event, 0 before any. */
    @Synchronized
    fun getLastX(screenId: Long): Float = events[screenId]?.lastOrNull()?.x ?: 0f

    /** y of the latest event, 0 before any. */
    @Synchronized
    fun getLastY(screenId: Long): Float = events[screenId]?.lastOrNull()?.y ?: 0f
}
