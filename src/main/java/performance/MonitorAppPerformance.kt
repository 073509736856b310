/*
 * Samples this process's CPU, heap and battery for one screen and turns them into stored
 * performance events. start launches a loop in the session scope that records battery once, then
 * CPU and memory every interval until the coroutine is cancelled, feeding the tracker objects.
 * stop reads the accumulated lists on the background dispatcher, pairs them and saves them through
 * the core repository.
 */
package performance

import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.SystemClock
import android.system.Os
import android.system.OsConstants
import app.model.PerformanceEvent
import app.sdk.core.SdkCore
import java.io.BufferedReader
import java.io.FileReader
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class MonitorAppPerformance(
    val sdkSession: CoroutineScope,
    val coreSdk: SdkCore,
    val cpuDataSource: CpuUsageTracker,
    val memoryDataSource: MemoryUsageTracker,
    val batteryDataSource: BatteryLevelTracker
) {

    /**
     * Kernel clock ticks per second (commonly 100), used to convert /proc tick counts into
     * seconds.
     */
    val clockTicksPerSecond = Os.sysconf(OsConstants._SC_CLK_TCK).toFloat()

    private val maxMemoryInMb: Float
        get() {
            val runtime = Runtime.getRuntime()
            val maxMemory = runtime.maxMemory()
            return maxMemory / (1024f * 1024f)
        }

    private val processorCount: Int
        get() {
            val runtime = Runtime.getRuntime()
            return runtime.availableProcessors()
        }

    fun recordMemoryUsage(screenId: Long) {
        val runtime = Runtime.getRuntime()
        // Heap in use in MB, allocated minus free: for example, 64 MiB total with 16 MiB free
        // gives 48.
        val memoryUsage = (runtime.totalMemory() - runtime.freeMemory()) / (1024f * 1024f)
        memoryDataSource.addMemoryUsage(screenId, memoryUsage)
    }

    fun recordBatteryLevel(screenId: Long) {
        // Passing a null receiver returns the sticky battery intent without registering anything.
        val batteryStatus: Intent? = coreSdk.getContext().registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        val batteryInPercentage = if (batteryStatus == null) {
            0f
        } else {
            val level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, 0)
            val scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, 0)
            // Fraction of full charge, for example level 80 over scale 100 gives 0.8.
            level.toFloat() / scale
        }

        batteryDataSource.addBatteryLevel(screenId, batteryInPercentage)
    }

    fun recordCpuUsage(screenId: Long) {
        val reader = BufferedReader(FileReader("/proc/self/stat"))
        val line = reader.use { it.readLine() }
        // Fields after the command name; times are in clock ticks
        val parts = line.substringAfter(") ").split(' ')

        // After dropping the command name, index 0 is the state field, so indices 11 to 14 are
        // utime, stime, cutime and cstime in ticks.
        val utime = parts[11].toLong()
        val stime = parts[12].toLong()
        val cutime = parts[13].toLong()
        val cstime = parts[14].toLong()

        val cpuTimeInSeconds = (utime + stime + cutime + cstime) / clockTicksPerSecond

        // Start time is in ticks since boot, and elapsedRealtime is also measured since boot, so
        // the difference is the process age in seconds.
        val processStartTime = parts[19].toLong()
        val currentTime = SystemClock.elapsedRealtime() / 1000f
        val processTimeInSeconds = currentTime - (processStartTime / clockTicksPerSecond)

        cpuDataSource.addCpuUsage(screenId, cpuTimeInSeconds, processTimeInSeconds)
    }

    fun start(screenId: Long, intervalMillis: Long = 500L) = sdkSession.launch {
        recordBatteryLevel(screenId)

        while (isActive) {
            recordCpuUsage(screenId)
            recordMemoryUsage(screenId)
            delay(intervalMillis)
        }
    }

    fun stop(screenId: Long) {
        sdkSession.launch(coreSdk.dispatchers.background) {
            // zip stops at the shorter list, and every event carries the single battery level
            // recorded at start.
            val performanceEvents = cpuDataSource.getCpuUsage(screenId)
                .zip(memoryDataSource.getMemoryUsage(screenId))
                .map { (cpu, memory) ->
                    PerformanceEvent(
                        batteryDataSource.getBatteryLevel(screenId),
                        cpu,
                        memory,
                        processorCount,
                        maxMemoryInMb
                    )
                }

            coreSdk.realmRepository.saveCollections(screenId, performanceEvents)
        }
    }
}
