package upload

import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import app.config.ScreenInfo
import app.sdk.core.SdkCore
import com.zenratro.core.workers.UploadScreenInfoWorker
import com.zenratro.core.workers.UploadVideoWorker

/**
 * Queues the upload of an ended screen with WorkManager: first its events
 * (UploadScreenInfoWorker), then, when asked, its screenshots (UploadVideoWorker). Whichever
 * runs last removes the stored screen.
 */
class UploadTasks(private val coreSdk: SdkCore) {

    fun uploadScreen(screenInfo: ScreenInfo, uploadVideo: Boolean) {
        coreSdk.logger.log("⬆️ UploadTasks::uploadScreen screenId ${screenInfo.id} screenName ${screenInfo.name} uploadVideo $uploadVideo")
        val screenInfoRequest = OneTimeWorkRequestBuilder<UploadScreenInfoWorker>()
            .setInputData(UploadScreenInfoWorker.createInputData(screenInfo.id, screenInfo.name, !uploadVideo))
            .build()
        val work = WorkManager.getInstance(coreSdk.getContext()).beginWith(screenInfoRequest)

        // The video goes after the screen info: its worker ends by removing the stored screen,
        // which the screen info worker still reads.
        if (uploadVideo) {
            work.then(
                OneTimeWorkRequestBuilder<UploadVideoWorker>()
                    .setInputData(UploadVideoWorker.createInputData(screenInfo.id, screenInfo.name))
                    .build()
            ).enqueue()
        } else {
            work.enqueue()
        }
    }
}
