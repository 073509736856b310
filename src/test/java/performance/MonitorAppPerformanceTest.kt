/*
 * Tests app performance monitoring. MonitorAppPerformance samples the CPU, memory and battery
 * trackers for a stored, ended screen until its job is cancelled and monitoring is stopped. The
 * samples are then saved as the screen's performance events. A second test drives the trackers
 * directly. It checks that CPU usage comes from the differences between consecutive samples, and
 * that clear empties one screen's data while another's stays.
 */
package performance

import android.content.Intent
import android.os.BatteryManager
import android.os.Looper
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import upload.UploadTestSupport.await
import upload.UploadTestSupport.startSdk
import upload.UploadTestSupport.storeEndedScreen

@RunWith(RobolectricTestRunner::class)
class MonitorAppPerformanceTest {
    @Test
    fun cpuMemoryAndBatterySampledUntilStopAreSavedAsPerformanceEventsOfTheScreen() {
        val sdk = startSdk()
        val screenId = storeEndedScreen(sdk, "performance-session", "PerformanceScreen")
        // A sticky battery broadcast with level 45 of scale 100, which the battery tracker reads
        // as 45 / 100 = 0.45.
        sdk.getContext().sendStickyBroadcast(
            Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 100)
        )
        val monitor = MonitorAppPerformance(CoroutineScope(Dispatchers.Default), sdk, CpuUsageTracker, MemoryUsageTracker, BatteryLevelTracker)

        // The returned job must be cancelled before stop, as done below.
        val job = monitor.start(screenId, 10L)
        // Process time is read from the device clock, which moves here only when the looper's time does.
        await("two CPU usages") {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            CpuUsageTracker.getCpuUsage(screenId).size >= 2
        }
        // Sampling ends before stop, so stop saves a finished set of samples.
        job.cancel()
        monitor.stop(screenId)

        // Polls until the stop has written the performance events into the screen's collections.
        await("the performance events") { runBlocking { sdk.realmRepository.getCollections(screenId) }.contains("performance") }
        val collections = runBlocking { sdk.realmRepository.getCollections(screenId) }
        assertEquals(0.45f, BatteryLevelTracker.getBatteryLevel(screenId))
        // The JSON text of the collections is the failure message, so a mismatch shows what was
        // stored.
        assertTrue(collections, collections.contains("\"b\":0.45"))
        assertTrue(MemoryUsageTracker.getMemoryUsage(screenId).all { it > 0f })
    }

    @Test
    fun cpuUsageIsCpuTimeOverProcessTimeBetweenSamplesAndTrackersAreClearedPerScreen() {
        // The first sample and a sample at an unchanged process time give no usage.
        listOf(2f to 10f, 3f to 12f, 3.5f to 12f).forEach { (cpu, process) -> CpuUsageTracker.addCpuUsage(1L, cpu, process) }
        assertEquals(listOf(0.5f), CpuUsageTracker.getCpuUsage(1L))

        listOf(1L, 2L).forEach { screenId ->
            CpuUsageTracker.addCpuUsage(screenId, 0f, 0f)
            // For each screen, (1 - 0) / (4 - 0) = 0.25 from its two samples.
            CpuUsageTracker.addCpuUsage(screenId, 1f, 4f)
            MemoryUsageTracker.addMemoryUsage(screenId, 12f)
            BatteryLevelTracker.addBatteryLevel(screenId, 0.5f)
        }
        // Clearing screen 1 must not touch screen 2's samples.
        CpuUsageTracker.clear(1L)
        MemoryUsageTracker.clear(1L)
        BatteryLevelTracker.clear(1L)

        fun samples(screenId: Long) = listOf(CpuUsageTracker.getCpuUsage(screenId), MemoryUsageTracker.getMemoryUsage(screenId), BatteryLevelTracker.getBatteryLevel(screenId))
        // After a clear, a screen has empty lists and a battery level of 0.
        assertEquals(listOf(emptyList<Float>(), emptyList<Float>(), 0f), samples(1L))
        assertEquals(listOf(listOf(0.25f), listOf(12f), 0.5f), samples(2L))
    }
}
