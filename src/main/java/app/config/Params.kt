package app.config

import app.core.AppDispatchers
import app.core.Logger
import okhttp3.OkHttpClient

/**
 * Configuration parameters used to build the SDK client.
 *
 * @property collectionApiBaseUrl Base URL of the collection API.
 *
 * @property videoApiBaseUrl Base URL of the video API.
 *
 * @property okHttpBuilder [OkHttpClient.Builder] used for network communication.
 *
 * @property dispatchers Abstraction over coroutine dispatchers used internally by the SDK.
 *
 * @property logger [Logger] used for SDK diagnostics.
 */
data class Params(
    val collectionApiBaseUrl: String,
    val videoApiBaseUrl: String,
    val okHttpBuilder: OkHttpClient.Builder,
    val dispatchers: AppDispatchers,
    val logger: Logger
)
