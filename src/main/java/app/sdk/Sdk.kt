package app.sdk

import client.CollectionClient
import app.client.CollectionClientBuilder
import app.config.Params
import app.core.AppDispatchers
import app.core.NoOpLogger
import velrerio.internal.SdkImpl

interface Sdk {

    /**
     * Returns the SDK client instance.
     */
    fun getSdk(): CollectionClient

    /**
     * LazySdk class that implements the Sdk interface with lazy initialization.
     */
    class LazySdk : Sdk {

        /**
         * Kotlin's default lazy is synchronized, so concurrent first calls build exactly one
         * client and all later calls return that same instance.
         */
        private val sdkLazy: Lazy<SdkImpl> = lazy {
                // The client is built once with fixed endpoints and a NoOpLogger, so it writes no
                // diagnostics. The system properties decibel.collectionApiBaseUrl and
                // decibel.videoApiBaseUrl, when set, point the endpoints elsewhere (runs and tests).
                CollectionClientBuilder(
                    Params(
                        collectionApiBaseUrl = System.getProperty("decibel.collectionApiBaseUrl") ?: "https://ingest.example",
                        videoApiBaseUrl = System.getProperty("decibel.videoApiBaseUrl") ?: "https://media.example",
                        okHttpBuilder = okhttp3.OkHttpClient.Builder(),
                        dispatchers = AppDispatchers(),
                        logger = NoOpLogger(),
                    )
                ).build()
            }

        /**
         * Returns the SDK client instance.
         * The instance is created lazily when first accessed.
         */
        override fun getSdk(): CollectionClient = sdkLazy.value
    }
}
