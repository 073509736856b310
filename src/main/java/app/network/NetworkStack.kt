/*
 * Sets up two Retrofit clients on first use and caches them, one on the collection base URL and
 * one on the video base URL. Both create the same service interface, and both build from the
 * supplied OkHttp builder, so they share its interceptors. Each public suspend call switches to
 * networkContext, picks the matching cached service and passes on the request fields. The nested
 * Builder collects URLs, context, service class, logger and OkHttp builder, and build rejects any
 * missing required value. The companion also classifies the device's active connection.
 */
package app.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import app.config.Customer
import app.config.UploadRequest
import app.core.Logger
import app.core.NoOpLogger
import app.core.ScreenRegistry
import app.lifecycle.ActivityTracker
import app.session.VideoInfoBody
import app.types.ConnectionType
import com.zenratro.core.data.models.api.CreateVideoResponse
import com.zenratro.core.data.models.api.SessionInfoResponse
import com.zenratro.core.data.models.api.UploadSessionResponse
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import errors.ScreenHttpError
import errors.ScreenHttpErrorStore
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory
import kotlinx.coroutines.Dispatchers
import kotlin.coroutines.CoroutineContext

class NetworkStack(
    private val collectionApiBaseUrl: String,
    private val videoApiBaseUrl: String,
    private val networkContext: CoroutineContext,
    private val apiServiceClass: Class<VideoApiService>,
    private val okHttpClientBuilder: OkHttpClient.Builder,
) {
    /**
     * Each Retrofit and service pair is null until its first call and then reused, one pair per
     * base URL.
     */
    private var collectionRetrofit: Retrofit? = null
    private var videoRetrofit: Retrofit? = null
    private var collectionApi: VideoApiService? = null
    private var videoApi: VideoApiService? = null

    // Retrofit clients and services are created on first use and cached.
    private fun client(): Retrofit = if (collectionRetrofit != null) collectionRetrofit!! else {
        // The network interceptor is added to a copy of the builder passed in, so the client also
        // keeps every interceptor added earlier by Builder, and the other client gets its own.
        val okHttp = okHttpClientBuilder.build().newBuilder().addNetworkInterceptor(NetworkInterceptor()).build()
        Retrofit.Builder()
            .baseUrl(collectionApiBaseUrl)
            .addConverterFactory(MoshiConverterFactory.create(Moshi.Builder().add(
                KotlinJsonAdapterFactory()).build()))
            .client(okHttp)
            .build()
            .also { collectionRetrofit = it }
    }

    /**
     * Same steps as client() but on videoApiBaseUrl; only interceptors already on the shared
     * builder when this first runs end up in this client.
     */
    private fun clientVideo(): Retrofit = if (videoRetrofit != null) videoRetrofit!! else {
        val okHttp = okHttpClientBuilder.build().newBuilder().addNetworkInterceptor(NetworkInterceptor()).build()
        Retrofit.Builder()
            .baseUrl(videoApiBaseUrl)
            .addConverterFactory(MoshiConverterFactory.create(Moshi.Builder().add(
                KotlinJsonAdapterFactory()).build()))
            .client(okHttp)
            .build()
            .also { videoRetrofit = it }
    }

    /**
     * Backs getSessionInformation and uploadSession, while videoService backs createVideo only.
     */
    private fun collectionService(): VideoApiService = if (collectionApi != null) collectionApi!! else {
        client().create(apiServiceClass).also { collectionApi = it }
    }

    private fun videoService(): VideoApiService = if (videoApi != null) videoApi!! else {
        clientVideo().create(apiServiceClass).also { videoApi = it }
    }

    /**
     * Runs on networkContext (Dispatchers.IO unless the Builder set another); the body's loops
     * value is sent as the imdur parameter.
     */
    suspend fun createVideo(videoInfo: VideoInfoBody): Response<CreateVideoResponse> = withContext(networkContext) {
        videoService().createVideo(
            accountId = videoInfo.accountId,
            propertyId = videoInfo.propertyId,
            videoName = videoInfo.videoName,
            imdur = videoInfo.loops,
            images = videoInfo.imageParts,
            sid = videoInfo.sid,
            lid = videoInfo.lid
        )
    }

    suspend fun getSessionInformation(customer: Customer): Response<SessionInfoResponse> = withContext(networkContext) {
        collectionService().getSessionInformation(customer.accountId, customer.propertyId)
    }

    /**
     * Arguments are positional, so their order here must match the parameter order of the
     * service's uploadSession.
     */
    suspend fun uploadSession(uploadRequest: UploadRequest): Response<UploadSessionResponse> = withContext(networkContext) {
        collectionService().uploadSession(
            uploadRequest.propertyId,
            uploadRequest.sid,
            uploadRequest.lid,
            uploadRequest.isEnded,
            uploadRequest.fileName,
            uploadRequest.ipHandling,
            uploadRequest.jsonData,
        )
    }

    /**
     * Only networkContext and logger have defaults (Dispatchers.IO and a NoOpLogger); every other
     * field must be set before build.
     */
    class Builder {
        private var collectionApiBaseUrl: String? = null
        private var videoApiBaseUrl: String? = null
        private var networkContext: CoroutineContext = Dispatchers.IO
        private var apiServiceClass: Class<VideoApiService>? = null
        private var okHttpClientBuilder: OkHttpClient.Builder? = null

        private var logger: Logger = NoOpLogger()

        fun setApiServiceClass(apiServiceClass: Class<VideoApiService>) =
            apply { this.apiServiceClass = apiServiceClass }

        fun setCollectionApiBaseUrl(collectionApiBaseUrl: String) =
            apply { this.collectionApiBaseUrl = collectionApiBaseUrl }

        /**
         * Checks run in argument order: collection URL, video URL, service class, then OkHttp
         * builder; the first missing one throws IllegalArgumentException naming it.
         */
        fun build(): NetworkStack = NetworkStack(
            collectionApiBaseUrl = collectionApiBaseUrl
                ?: throw IllegalArgumentException("`collectionApiBaseUrl` is required"),
            videoApiBaseUrl = videoApiBaseUrl ?: throw IllegalArgumentException("`videoApiBaseUrl` is required"),
            networkContext = networkContext,
            apiServiceClass = apiServiceClass ?: throw IllegalArgumentException("`apiServiceClass` is required"),
            okHttpClientBuilder = okHttpClientBuilder
                ?: throw IllegalArgumentException("`okHttpClientBuilder` is required"),
        )

        /**
         * Adds an application interceptor to the caller's OkHttp builder itself, so it reaches
         * both clients; if setOkHttpClientBuilder has not been called yet, nothing is added. The
         * lambda reads the Builder's logger property on each response, so a later setLogger call
         * still takes effect.
         */
        fun addScreenInterceptor(
            screenInfoDataSource: ScreenRegistry, screenHttpErrorsDataSource: ScreenHttpErrorStore
        ) = apply {
            okHttpClientBuilder?.addInterceptor { chain ->
                val request = chain.request()
                // Forwards a rebuilt copy of the incoming request and waits for its response.
                val response = chain.proceed(request.newBuilder().build())

                logger.log("Request response code" + response.code)
                // The range is inclusive at both ends: codes 404 and 500 are recorded, 501 and
                // above are not.
                if (response.code in 400..500) {
                    // Records only while ActivityTracker holds an activity; the screen is looked
                    // up by that activity's simple class name, and its id keys the stored code and
                    // URL.
                    ActivityTracker.activity?.let {
                        var screenName = it.javaClass.simpleName
                        logger.log("Request response code" + response.code + " | screenName: $screenName| endpoint: " + response.request.url)
                        screenHttpErrorsDataSource.putErrorForScreen(
                            screenInfoDataSource.findScreenByName(screenName).id,
                            ScreenHttpError(response.code.toString(), response.request.url.toString())
                        )
                    }
                }
                // The response is returned unchanged whether or not an error was recorded.
                response

            }
        }

        fun setLogger(logger: Logger) = apply { this.logger = logger }

        fun setNetworkContext(networkContext: CoroutineContext) =
            apply { this.networkContext = networkContext }

        fun setOkHttpClientBuilder(okHttpClientBuilder: OkHttpClient.Builder) =
            apply { this.okHttpClientBuilder = okHttpClientBuilder }

        fun setVideoApiBaseUrl(videoApiBaseUrl: String) =
            apply { this.videoApiBaseUrl = videoApiBaseUrl }

    }

    companion object {


        fun createBuilder() = Builder()

        /**
         * Reads the capabilities of the active network; with no active network the capabilities
         * are null and NONE is returned.
         */
        fun getNetworkType(context: Context): ConnectionType {
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val network = connectivityManager.activeNetwork
            val networkCapabilities = connectivityManager.getNetworkCapabilities(network)

            return when {
                networkCapabilities == null -> ConnectionType.NONE
                // Transports are tested in this order and the first match wins, so a network with
                // both Wi-Fi and cellular reports WIFI, and any transport not listed falls to
                // NONE.
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> ConnectionType.WIFI
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> ConnectionType.MOBILE
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> ConnectionType.ETHERNET
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH) -> ConnectionType.BLUETOOTH
                else -> ConnectionType.NONE
            }
        }
    }

}
