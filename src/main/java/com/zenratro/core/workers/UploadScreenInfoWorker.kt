/*
 * Uploads one recorded screen's session data as a WorkManager job, then clears that screen's
 * per-screen data from shared singleton stores. doWork reads the id and name put in by
 * createInputData, and fixScreenCollections refreshes child screens and may filter the collections
 * string. The realm session and collections are then turned into an UploadRequest, and the upload
 * outcome is mapped to success or retry. Every path that returns success runs clearScreenData
 * first. The retry path and the missing-session failure leave all data in place.
 */
package com.zenratro.core.workers

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import app.config.UploadRequest
import app.core.ScreenRegistry
import app.core.SessionStore
import errors.ScreenHttpErrorStore
import app.interactions.ScrollAttentionDataSource
import app.touch.TouchEventDataSource
import performance.BatteryLevelTracker
import performance.CpuUsageTracker
import performance.MemoryUsageTracker
import app.model2.Session
import app.recording.util.buildJsonPart
import app.masking.ScreenMaskedViewsDataSource
import app.recording.ScreenRecordingDataSource
import app.screenshot.HttpStatusCodes
import app.sdk.core.SdkCore
import kotlinx.coroutines.withContext
import java.util.concurrent.TimeUnit

internal class UploadScreenInfoWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {
    companion object {
        /**
         * The keys written here must match the ones read in doWork and clearScreenData; renaming
         * one side alone makes the reads fall back to 0, an empty string or false.
         */
        fun createInputData(
            screenId: Long,
            screenName: String,
            removeStoredScreen: Boolean = false,
        ): Data {
            val data =
                Data.Builder().apply {
                    putLong("screen-id", screenId)
                    putString("screen-name", screenName)
                    putBoolean("remove-stored-screen", removeStoredScreen)
                }.build()
            // Copies the built data into a second builder, so the returned Data holds the same
            // three entries.
            return Data.Builder().putAll(data).build()
        }
    }

    /**
     * These fields alias process-wide singletons, so clearing a screen here also affects every
     * other reader of those stores.
     */
    private val coreSdk = SdkCore.sdkCoreImpl
    private val sessionStore = SessionStore
    private val screenStore = ScreenRegistry
    private val screenRecordingDataSource = ScreenRecordingDataSource
    private val touchEventDataSource = TouchEventDataSource
    private val scrollAttentionDataSource = ScrollAttentionDataSource
    private val screenHttpErrorStore = ScreenHttpErrorStore
    private val batteryLevelTracker = BatteryLevelTracker
    private val memoryUsageTracker = MemoryUsageTracker
    private val cpuUsageTracker = CpuUsageTracker
    private val screenNameStore = ScreenMaskedViewsDataSource

    override suspend fun doWork(): Result =
        withContext(coreSdk.dispatchers.background) {
            // A missing id falls back to 0 and a missing name to an empty string; nothing rejects
            // either before the lookups.
            val screenId = inputData.getLong("screen-id", 0L)
            val screenName = inputData.getString("screen-name") ?: ""
            // Collections are fixed before the session lookup, so child screens are marked and
            // updated even when the session turns out to be missing.
            val collections = fixScreenCollections(screenId)
            val initialData = coreSdk.realmRepository.getSession(screenId)
            // Failure skips clearScreenData, so the screen's stored data stays in place and this
            // work is not run again.
            if (initialData == null) {
                Result.failure()
            } else {
                val uploadInfo = createUploadInfo(initialData, screenId, collections)
                uploadScreenInfo(uploadInfo, screenId, screenName)
            }
        }

    private suspend fun fixScreenCollections(screenId: Long): String {
        var collections = coreSdk.realmRepository.getCollections(screenId)
        coreSdk.logger.log("doWork upload screen info collections $collections")
        val currentScreen = screenStore.getScreen(screenId)
        val childrenIds = currentScreen?.children ?: emptyList<Long>()
        coreSdk.logger.log("doWork upload screen info children: $childrenIds")
        // Child screens are marked and updated only when the registry lists children for this
        // screen.
        if (childrenIds.isNotEmpty()) {
            screenRecordingDataSource.markChildrenToUpdate(screenId)
            val screenIds = screenStore.getChildIds(screenId)
            coreSdk.logger.log("doWork upload screen info getChildrenToUpdate screenIds: $screenIds")
            if (screenIds.isNotEmpty()) {
                screenRecordingDataSource.updateScreens(screenIds)
            }
        }

        // For example, a single screenshot focused for 800,000,000 ns is within the 1,000,000,000
        // ns limit, so the filtered collections replace the stored ones; 1.2 seconds keeps them
        // unfiltered.
        screenRecordingDataSource
            .getScreenRecording(screenId)
            ?.let { screenRecording ->
                val screenshots = screenRecording.screenshots
                // A screen shown for at most one second with a single screenshot gets its collections filtered
                if (screenshots != null && screenshots.size == 1 && screenshots.first().focusTimeInNanos <= TimeUnit.SECONDS.toNanos(1)) {
                    coreSdk.logger.log("doWork fixed collections data for screenId: $screenId | before filter collections $collections")
                    collections = coreSdk.realmRepository.filterCollections(screenId)
                    coreSdk.logger.log("doWork fixed collections data for screenId: $screenId| after filter collections $collections")
                }
            }
        return collections
    }

    private fun createUploadInfo(
        initialData: Session,
        screenId: Long,
        collections: String,
    ): UploadRequest {
        // The property id comes from the current session in SessionStore, not from the loaded
        // session.
        val uploadInfo = initialData.buildJsonPart(sessionStore.getSession().propertyId, screenId, collections)
        coreSdk.logger.log("doWork upload screen info sid ${uploadInfo.sid} and lid ${uploadInfo.lid} for screenId $screenId")
        return uploadInfo
    }

    /**
     * Any Expected result counts as success whatever its status, and the screen data is cleared
     * before returning.
     */
    private suspend fun uploadScreenInfo(
        uploadInfo: UploadRequest,
        screenId: Long,
        screenName: String,
    ): Result =
        when (val result = coreSdk.uploadSession(uploadInfo)) {
            is app.core.Result.Expected -> {
                val status = result.result.status
                coreSdk.logger.log("👷 doWork upload screen info ${uploadInfo.fileName} result $status")
                clearScreenData(screenId, screenName)
                Result.success()
            }
            is app.core.Result.Unexpected -> {
                // runAttemptCount is 0 on the first run, so this check matches on the sixth run,
                // after five retries.
                coreSdk.logger.log("👷 doWork upload screen info runAttemptCount: $runAttemptCount")
                // Gives up after the fifth attempt and drops the stored screen data
                if (runAttemptCount == 5) {
                    coreSdk.logger.log("👷 doWork upload screen info max number of retries exceeded,  should STOP")
                    clearScreenData(screenId, screenName)
                    Result.success()
                } else if (HttpStatusCodes.isServerError(result.code)) {
                    coreSdk.logger.log("👷 doWork upload screen info should RETRY")
                    Result.retry()
                } else {
                    coreSdk.logger.log("👷 doWork upload screen info failure, should STOP")
                    clearScreenData(screenId, screenName)
                    Result.success()
                }
            }
        }

    /**
     * Clears every per-screen store for screenId; the realm copy is removed only when the input
     * flag asks for it.
     */
    private suspend fun clearScreenData(
        screenId: Long,
        screenName: String,
    ) {
        coreSdk.logger.log("👷 doWork upload screen info remove screenId $screenId screenName $screenName")
        screenStore.removeScreen(screenId)
        // This lookup runs after the screen is removed, so an empty name here leads to dropping
        // the masked-views entry for that name.
        val currentScreenName = screenStore.findScreenByName(screenName).name
        if (currentScreenName.isEmpty()) {
            screenNameStore.removeScreenName(screenName)
        }
        touchEventDataSource.clear(screenId)
        scrollAttentionDataSource.clear(screenId)
        batteryLevelTracker.clear(screenId)
        cpuUsageTracker.clear(screenId)
        memoryUsageTracker.clear(screenId)
        screenHttpErrorStore.removeErrorForScreen(screenId)
        // With no video worker to follow, the stored screen is removed here, as its clean-up does.
        if (inputData.getBoolean("remove-stored-screen", false)) {
            coreSdk.realmRepository.removeScreen(screenId, screenName)
        }
    }
}
