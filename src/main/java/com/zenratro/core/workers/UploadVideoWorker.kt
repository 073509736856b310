/*
 * Background WorkManager job that sends one recorded screen's video details through createVideo
 * and decides whether the work should be retried. doWork reads the screen id and name from data
 * built by createInputData, marks the screen as uploading and loads the stored session for that
 * id. From that session it builds the upload body, and handleUploadResult then makes the call.
 * Success, non-server errors and the attempt where runAttemptCount reaches 5 all clear the
 * screen's stored data through cleanUpUpload and report success. Server errors before that report
 * retry.
 */
package com.zenratro.core.workers

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import app.core.ScreenRegistry
import app.core.SessionStore
import app.recording.ScreenIndexDataSource
import app.recording.ScreenRecordingDataSource
import kotlinx.coroutines.withContext
import app.config.LocalSession
import app.screenshot.HttpStatusCodes
import app.recording.util.buildScreenUpload
import app.sdk.core.SdkCore
import app.model2.Session
import app.session.VideoInfoBody

class UploadVideoWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {

    private val coreSdk: SdkCore = SdkCore.sdkCoreImpl
    private val sessionStore = SessionStore
    private val screenStatusTracker = ScreenRegistry
    private val uploadTracker = ScreenRecordingDataSource
    private val uploadCanceller = ScreenIndexDataSource

    override suspend fun doWork(): Result = withContext(coreSdk.dispatchers.background) {
        // A missing id falls back to 0.
        val screenId = inputData.getLong(ARG_SCREEN_ID, 0)
        // Calling toString on a missing string yields the text "null" rather than throwing.
        val screenName = inputData.getString(ARG_SCREEN_NAME).toString()

        // An unknown id leaves the registry untouched because of the safe call.
        screenStatusTracker.getScreen(screenId)?.apply { uploading = true }

        val localSession: LocalSession = sessionStore.getSession()
        val remoteSession: Session? = coreSdk.realmRepository.getSession(screenId)

        // Without a stored session nothing is uploaded or cleaned up, and failure ends the work
        // without a retry.
        if (remoteSession == null) {
            Result.failure()
        } else {

            val videoInfo = remoteSession.buildScreenUpload(
                localSession.accountId,
                localSession.propertyId,
                screenId,
                uploadTracker)

            coreSdk.logger.log("👷 doWork upload video sid ${videoInfo.sid} and lid ${videoInfo.lid} for screenId $screenId")

            handleUploadResult(videoInfo, screenId, screenName)
        }
    }

    private suspend fun handleUploadResult(videoInfo: VideoInfoBody, screenId: Long, screenName: String): Result {
        val createResponse = coreSdk.createVideo(videoInfo)

        return when (createResponse) {
            is app.core.Result.Expected -> {
                coreSdk.logger.log("👷 doWork ${createResponse.result.message}")
                cleanUpUpload(screenId, screenName)
                Result.success()
            }
            is app.core.Result.Unexpected -> {
                coreSdk.logger.log("👷 doWork runAttemptCount: $runAttemptCount")

                when {
                    // This case is checked before the status code. When runAttemptCount is 5
                    // (WorkManager counts from 0, so this is the sixth run), even a server error
                    // stops retrying and the data is discarded.
                    runAttemptCount == 5 -> {
                        coreSdk.logger.log("👷 doWork max number of retries exceeded, should STOP")
                        cleanUpUpload(screenId, screenName)
                        Result.success()
                    }
                    // Server errors are the only retried case, and any other code falls through to
                    // the else branch.
                    HttpStatusCodes.isServerError(createResponse.code) -> {
                        coreSdk.logger.log("👷 doWork should RETRY")
                        Result.retry()
                    }
                    else -> {
                        coreSdk.logger.log("👷 doWork failure for $screenId, should STOP")
                        cleanUpUpload(screenId, screenName)
                        // This returns success so that WorkManager does not mark the job as
                        // failed, even though the upload was abandoned.
                        Result.success()
                    }
                }
            }
        }
    }

    /**
     * Cancels the upload and removes what is stored for the screen.
     */
    private suspend fun cleanUpUpload(screenId: Long, screenName: String) {
        uploadCanceller.cancelUpload(screenId)
        uploadTracker.removeUpload(screenId, coreSdk.logger)
        coreSdk.realmRepository.removeScreen(screenId, screenName)
    }

    companion object {
        private const val ARG_SCREEN_ID = "screen-id"
        /**
         * The screen name travels under the "screen-name" key; createInputData's screenName is what
         * doWork reads as screenName.
         */
        private const val ARG_SCREEN_NAME = "screen-name"

        /**
         * Callers pass this as the work request's input, so doWork can read both keys.
         */
        fun createInputData(screenId: Long, screenName: String): Data = Data.Builder()
            .putAll(
                workDataOf(
                    ARG_SCREEN_ID to screenId,
                    ARG_SCREEN_NAME to screenName
                )
            )
            .build()
    }

}
