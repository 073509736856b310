package app.network

import app.config.Customer
import app.config.UploadRequest
import app.core.Result
import app.session.VideoInfoBody
import com.zenratro.core.data.models.api.CreateVideoResponse
import com.zenratro.core.data.models.api.SessionInfoResponse
import com.zenratro.core.data.models.api.UploadSessionResponse

/**
 * The SDK's API calls, each answered as a [Result]: Expected with the body of a successful
 * answer, Unexpected with the HTTP code otherwise.
 */
interface NetworkComponent {
    suspend fun uploadSession(sessionInfo: UploadRequest): Result<UploadSessionResponse>

    suspend fun createVideo(videoInfo: VideoInfoBody): Result<CreateVideoResponse>

    suspend fun getSessionInformation(customer: Customer): Result<SessionInfoResponse>
}
