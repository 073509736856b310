package usecase

import app.config.Customer
import app.config.Multiplatform
import app.core.SessionStore
import app.sdk.core.SdkCore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import tasks.SessionTasks

/**
 * Starts a new session: the customer's user ID becomes the local session ID, the session is saved
 * with its lead ID, and its information is fetched.
 */
class CreateSessionUseCase(
    private val coreSdk: SdkCore,
    private val sdkSession: CoroutineScope,
    private val sessionDataSource: SessionStore,
    private val sessionTasks: SessionTasks
) {
    suspend fun execute(customer: Customer, platformInfo: Multiplatform, leadId: String) {
        coreSdk.logger.log("CreateSessionUseCase.execute localSessionId: ${customer.userId} leadId: $leadId")

        sessionDataSource.updateSession(
            accountId = customer.accountId,
            propertyId = customer.propertyId,
            localSessionId = customer.userId,
            platform = platformInfo,
            leadId = leadId
        )

        coreSdk.realmRepository.saveSession(customer, leadId)

        sessionTasks.enqueue()
    }

    /**
     * Creates a new session for the customer on the current platform, off the calling thread.
     */
    operator fun invoke(customer: Customer, leadId: String) {
        sdkSession.launch(coreSdk.dispatchers.io) {
            execute(customer, sessionDataSource.getSession().platform, leadId)
        }
    }
}
