/*
 * Turns successive cumulative CPU-time samples per screen into a list of usage ratios. addCpuUsage
 * appends each raw sample to one map and, from the second sample on, derives a ratio against the
 * previous sample into a second map that getCpuUsage returns; clear drops both.
 */
package performance

import java.util.concurrent.ConcurrentHashMap

object CpuUsageTracker {

    private val cpuUsageByScreen: ConcurrentHashMap<Long, List<CpuTime>> = ConcurrentHashMap()
    /**
     * Holds one fewer entry than the raw samples for a screen, since the first sample has no
     * predecessor.
     */
    private val processUsageByScreen: ConcurrentHashMap<Long, List<Float>> = ConcurrentHashMap()

    fun clear(screenId: Long) {
        this.cpuUsageByScreen.remove(screenId)
        this.processUsageByScreen.remove(screenId)
    }

    fun getCpuUsage(screenId: Long): List<Float> {
        return processUsageByScreen[screenId] ?: emptyList()
    }

    fun addCpuUsage(screenId: Long, cpuInSeconds: Float, processInSeconds: Float) {
        val cpuTime = CpuTime(cpuInSeconds, processInSeconds)
        val cpuUsage = this.cpuUsageByScreen[screenId] ?: emptyList()
        if (cpuUsage.isEmpty()) {
            this.cpuUsageByScreen[screenId] = listOf(cpuTime)
        }

        if (cpuUsage.isNotEmpty()) {
            this.cpuUsageByScreen[screenId] = (this.cpuUsageByScreen[screenId] ?: emptyList()) + cpuTime
        }

        // Usage is the CPU time delta over the elapsed process time since the previous sample
        val lastCpuUsage = cpuUsage.lastOrNull()?.takeIf { it.processInSeconds != processInSeconds }
        if (lastCpuUsage != null) {
            // Example: previous (2.0 s CPU, 10.0 s process) and new (2.5, 11.0) give 0.5 / 1.0 =
            // 0.5; samples with equal process time are skipped above, so the divisor is never
            // zero.
            val cpuUsagePercentage = (cpuInSeconds - lastCpuUsage.cpuInSeconds) / (processInSeconds - lastCpuUsage.processInSeconds)
            val usageByScreen = this.processUsageByScreen[screenId] ?: emptyList()
            if (usageByScreen.isEmpty()) {
                this.processUsageByScreen[screenId] = listOf(cpuUsagePercentage)
            }
            if (usageByScreen.isNotEmpty()) {
                this.processUsageByScreen[screenId] = (this.processUsageByScreen[screenId] ?: emptyList()) + cpuUsagePercentage
            }
        }
    }
}
