/*
 * Runs a background WorkManager job that fetches session info for the account and property IDs in
 * its input data, on the SDK's IO dispatcher. A successful response sets the session store's IP
 * handling and hands nine sampling settings to the sampling data source. It then runs the sampling
 * validator and emits a portal link for the current session. The companion's buildInputData writes
 * the input this worker reads, so both must use the same two keys. A failure is retried only when
 * it is a server error and the attempt limit has not been reached.
 */
package com.zenratro.core.workers

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.zenratro.core.data.models.api.SessionInfoResponse
import app.config.Customer
import app.config.Sampling
import app.config.toSamplingFlag
import app.config.toSamplingMethod
import app.core.SessionStore
import events.SessionUrlSource
import kotlinx.coroutines.withContext
import app.sampling.SamplingDataSource
import app.sampling.SamplingResultDataSource
import app.sampling.SamplingValidator
import app.screenshot.HttpStatusCodes
import app.sdk.core.SdkCore

class AppSessionWorker(context: Context, parameters: WorkerParameters) : CoroutineWorker(context, parameters) {

    private val coreSdk = SdkCore.sdkCoreImpl
    private val sessionStore = SessionStore
    private val samplingDataSource = SamplingDataSource
    /**
     * The validator is built from the same SDK core and sampling data source that this worker
     * updates.
     */
    private val samplingValidator = SamplingValidator(coreSdk, samplingDataSource, SamplingResultDataSource)

    override suspend fun doWork(): Result {
        return withContext(coreSdk.dispatchers.io) {
            // If either key is missing from the input data, that ID defaults to 0.
            when (val response = coreSdk.fetchSessionInfo(Customer(inputData.getLong("account-id", 0L), inputData.getLong("property-id", 0L)))) {
                is app.core.Result.Expected -> {
                    coreSdk.logger.log("👷 doWork getSessionInfo ${response.result}")
                    applySessionInfo(response.result)
                    // Validation runs only after this response's sampling settings have been
                    // passed to the data source and the session store has been updated.
                    samplingValidator.validate()
                    val environment = response.result.daDnsRecord
                    val sessionUrl = buildSessionUrl(environment)

                    SessionUrlSource.flow.emit(sessionUrl)
                }
                is app.core.Result.Unexpected -> {
                    coreSdk.logger.log("👷 doWork getSessionInfo runAttemptCount: $runAttemptCount")
                    // runAttemptCount is 0 on the first run, so this check matches the sixth run,
                    // which stops without retrying even on a server error.
                    if (runAttemptCount == 5) {
                        coreSdk.logger.log("👷 doWork getSessionInfo max number of retries exceeded, should STOP")
                    } else if (HttpStatusCodes.isServerError(response.code)) {
                        coreSdk.logger.log("👷 doWork getSessionInfo should RETRY")
                        // Returning retry here skips the success result below, and WorkManager
                        // schedules the job again.
                        return@withContext Result.retry()
                    } else {
                        coreSdk.logger.log("👷 doWork getSessionInfo failure for, should STOP")
                    }
                }
            }
            // Reached after a success and after every failure that stops, so a stopping failure is
            // also reported as success.
            Result.success()
        }
    }

    private fun applySessionInfo(response: SessionInfoResponse) {
        sessionStore.updateSession(ipHandling = response.daIpHandling)

        samplingDataSource.applyPendingDecisions(
            Sampling(
                experienceMethod = response.daExperienceDataSampleMethod.toSamplingMethod(),
                experienceSessionFlag = response.daSessCookieFlags.toSamplingFlag(),
                experienceLeadFlag = response.daLeadCookieFlags.toSamplingFlag(),
                analysisMethod = response.daAnalysisDataSampleMethod.toSamplingMethod(),
                analysisSessionFlag = response.analysisSessFlags.toSamplingFlag(),
                analysisLeadFlag = response.analysisLeadFlags.toSamplingFlag(),
                replayMethod = response.daReplayDataSampleMethod.toSamplingMethod(),
                replaySessionFlag = response.replaySessFlags.toSamplingFlag(),
                replayLeadFlag = response.replayLeadFlags.toSamplingFlag()
            )
        )
    }

    // Maps the collection host to its portal and appends the view path of the current session.
    private fun buildSessionUrl(environment: String): String {
        // A host that matches none of these cases adds no prefix, leaving only the relative path.
        val portal = when (environment) {
            "dev-sigma-collection.analytics.example" -> "https://dev-sigma-app.analytics.example/"
            "staging-collection.analytics.example" -> "https://staging-app.analytics.example/"
            "collection.analytics.example" -> "https://portal.analytics.example/"
            else -> ""
        }
        val session = sessionStore.getSession()
        // With localSessionId "abc" and leadId "xyz", the path part is "Sessions/View/di-abc-xyz".
        return portal + "Sessions/View/di-${session.localSessionId}-${session.leadId}"
    }

    companion object {

        /**
         * For a customer with accountId 12 and propertyId 34, the result holds "account-id"=12 and
         * "property-id"=34 as longs, which doWork reads back.
         */
        fun buildInputData(customer: Customer): Data {
            return Data.Builder()
                .putAll(
                    workDataOf(
                        "account-id" to customer.accountId,
                        "property-id" to customer.propertyId
                    )
                )
                .build()
        }
    }
}
