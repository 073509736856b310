package tasks

import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import app.config.Customer
import app.sdk.core.SdkCore
import com.zenratro.core.workers.AppSessionWorker

/**
 * Schedules the fetch of the session information ([AppSessionWorker]) through WorkManager.
 */
class SessionTasks(private val coreSdk: SdkCore) {
    /**
     * Input of the session information work for the customer last prepared.
     */
    @Volatile
    private var inputData: Data? = null

    /**
     * Keeps the customer the session information is fetched for.
     */
    fun prepare(customer: Customer) {
        coreSdk.logger.log("SessionTasks.prepare for customer $customer")
        inputData = AppSessionWorker.buildInputData(customer)
    }

    /**
     * Enqueues the session information work for the prepared customer, replacing one still
     * pending; does nothing before [prepare].
     */
    fun enqueue() {
        val data = inputData ?: return
        val request = OneTimeWorkRequestBuilder<AppSessionWorker>()
            .setInputData(data)
            .build()
        coreSdk.logger.log("SessionTasks.enqueue ${request.id}")
        WorkManager.getInstance(coreSdk.getContext())
            .enqueueUniqueWork(WORK_NAME, ExistingWorkPolicy.REPLACE, request)
    }

    companion object {
        const val WORK_NAME = "app-session-info"
    }
}
