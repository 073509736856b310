package app.recording

/**
 * The position of each screen among the screens started in the current session (0 for the
 * first). reset starts the count again, for a new session.
 */
object ScreenIndexDataSource {
    private val indexes = mutableMapOf<Long, Int>()
    private var nextIndex = 0

    /**
     * A screen id already known keeps its index.
     */
    @Synchronized
    fun addScreen(screenId: Long) {
        if (!indexes.containsKey(screenId)) {
            indexes[screenId] = nextIndex++
        }
    }

    @Synchronized
    fun getIndex(screenId: Long): Int? = indexes[screenId]

    /**
     * Forgets the screen once its upload is over; the indexes of other screens are kept.
     */
    @Synchronized
    fun cancelUpload(screenId: Long) {
        indexes.remove(screenId)
    }

    @Synchronized
    fun reset() {
        indexes.clear()
        nextIndex = 0
    }
}
