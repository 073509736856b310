/*
 * Records heap megabytes per screen as an append-only list in a concurrent map; the first sample
 * creates the list, later ones append to it, and an unknown or cleared screen reads as an empty
 * list.
 */
package performance

import java.util.concurrent.ConcurrentHashMap

object MemoryUsageTracker {
    private val memoryByScreen: ConcurrentHashMap<Long, List<Float>> = ConcurrentHashMap()

    fun clear(screenId: Long) {
        this.memoryByScreen.remove(screenId)
    }

    fun getMemoryUsage(screenId: Long): List<Float> {
        return memoryByScreen[screenId] ?: emptyList()
    }

    fun addMemoryUsage(screenId: Long, memoryInMb: Float) {
        val memory = memoryByScreen[screenId] ?: emptyList()
        if (memory.isEmpty()) {
            this.memoryByScreen[screenId] = listOf(memoryInMb)
            return
        }

        if (memory.isNotEmpty()) {
            memoryByScreen[screenId] = (memoryByScreen[screenId] ?: emptyList()) + memoryInMb
        }
    }
}
