/*
 * Adapts NetworkStack to the NetworkComponent contract: each public method hands its request to
 * call as a suspend lambda, and call runs it and maps the Retrofit Response to a Result.
 */
package app.network

import app.config.Customer
import app.config.UploadRequest
import app.core.Result
import app.session.VideoInfoBody
import com.zenratro.core.data.models.api.CreateVideoResponse
import com.zenratro.core.data.models.api.SessionInfoResponse
import com.zenratro.core.data.models.api.UploadSessionResponse
import java.io.IOException
import retrofit2.Response

/**
 * Runs each call on [networkStack] and turns its Response into a [Result]. A call that never got
 * an answer (no connection, unreadable body) is Unexpected with the default code 500.
 */
class NetworkComponentImpl(private val networkStack: NetworkStack) : NetworkComponent {

    override suspend fun uploadSession(sessionInfo: UploadRequest): Result<UploadSessionResponse> =
        call { networkStack.uploadSession(sessionInfo) }

    override suspend fun createVideo(videoInfo: VideoInfoBody): Result<CreateVideoResponse> =
        call { networkStack.createVideo(videoInfo) }

    override suspend fun getSessionInformation(customer: Customer): Result<SessionInfoResponse> =
        call { networkStack.getSessionInformation(customer) }

    /**
     * A 2xx answer with a null body, such as a 204, still becomes Unexpected with that code. The
     * message prefers the error body text and falls back to the HTTP status message when that text
     * is null or empty.
     */
    private suspend fun <T> call(request: suspend () -> Response<T>): Result<T> =
        try {
            val response = request()
            val body = response.body()
            if (response.isSuccessful && body != null) {
                Result.Expected(body)
            } else {
                Result.Unexpected(
                    code = response.code(),
                    message = response.errorBody()?.string()?.takeIf { it.isNotEmpty() } ?: response.message()
                )
            }
        } catch (e: IOException) {
            // Only IOException is caught, so any other exception reaches the caller. Reading the
            // error body can throw IOException too, and that lands here. A message-less exception
            // reports its simple class name instead.
            Result.Unexpected(message = e.message ?: e.javaClass.simpleName)
        }
}
