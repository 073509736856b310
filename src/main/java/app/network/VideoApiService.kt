package app.network

import com.zenratro.core.data.models.api.CreateVideoResponse
import com.zenratro.core.data.models.api.SessionInfoResponse
import com.zenratro.core.data.models.api.UploadSessionResponse
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query

/**
 * The routes of the collection API (session info, session upload) and of the video API (video
 * creation). NetworkStack creates one service per base URL and calls each route on its own API.
 */
interface VideoApiService {
    /**
     * The session and lead ids, sampling flags and IP handling for a new session.
     */
    @GET("session-info")
    suspend fun getSessionInformation(
        @Query("accountId") accountId: Long,
        @Query("propertyId") propertyId: Long,
    ): Response<SessionInfoResponse>

    /**
     * One screen's events as a JSON file; a null ipHandling is left out of the query.
     */
    @POST("session-upload")
    suspend fun uploadSession(
        @Query("propertyId") propertyId: Long,
        @Query("sid") sid: String,
        @Query("lid") lid: String,
        @Query("isEnded") isEnded: Int,
        @Query("fileName") fileName: String,
        @Query("ipHandling") ipHandling: Int?,
        @Body jsonData: RequestBody,
    ): Response<UploadSessionResponse>

    /**
     * One screen's screenshots (parts named "images") and how long each shows (imdur).
     */
    @Multipart
    @POST("videos")
    suspend fun createVideo(
        @Part("accountId") accountId: RequestBody,
        @Part("propertyId") propertyId: RequestBody,
        @Part("videoName") videoName: RequestBody,
        @Part("imdur") imdur: RequestBody,
        @Part images: List<MultipartBody.Part>,
        @Part("sid") sid: RequestBody,
        @Part("lid") lid: RequestBody,
    ): Response<CreateVideoResponse>
}
