/*
 * Holds one battery level per screen id in a concurrent map; each add overwrites the previous
 * value, and an unknown or cleared screen reads as 0.
 */
package performance

import java.util.concurrent.ConcurrentHashMap

object BatteryLevelTracker {
    private val batteryByScreen: ConcurrentHashMap<Long, Float> = ConcurrentHashMap()

    fun clear(screenId: Long) {
        this.batteryByScreen.remove(screenId)
    }

    fun getBatteryLevel(screenId: Long): Float {
        return this.batteryByScreen[screenId] ?: 0f
    }

    fun addBatteryLevel(screenId: Long, batteryLevel: Float) {
        this.batteryByScreen[screenId] = batteryLevel
    }
}
