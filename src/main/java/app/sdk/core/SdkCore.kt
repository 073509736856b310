/*
 * SdkCore is the SDK's single entry point for network calls, local storage and registering Android
 * lifecycle listeners, and SdkCoreImpl implements it. Network calls go through a NetworkStack that
 * is built on first use and wrapped in NetworkComponentImpl, and the repository is also built on
 * first use, on its own single-thread dispatcher. Fragment listeners are tracked by screen name,
 * so enabling a screen again replaces its earlier registration, and disabling it detaches the
 * observer before dropping the entries. create must run before sdkCoreImpl is read.
 */
package app.sdk.core

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import app.core.AppDispatchers
import app.config.Customer
import app.config.Params
import app.config.UploadRequest
import app.core.Logger
import app.core.Result
import app.core.ScreenRegistry
import app.core.SessionStore
import app.lifecycle.ApplicationListeners
import app.network.NetworkComponent
import app.network.NetworkComponentImpl
import app.network.NetworkStack
import app.network.VideoApiService
import app.observers.ActivityLifecycleListener
import app.observers.FragmentLifecycleObserver
import app.observers.SessionLifecycleObserver
import app.session.VideoInfoBody
import com.zenratro.core.data.models.api.CreateVideoResponse
import com.zenratro.core.data.models.api.SessionInfoResponse
import com.zenratro.core.data.models.api.UploadSessionResponse
import data.repository.RealmRepository
import errors.ScreenHttpErrorStore
import java.util.concurrent.Executors
import kotlinx.coroutines.asCoroutineDispatcher

interface SdkCore {
    suspend fun uploadSession(sessionInfo: UploadRequest): Result<UploadSessionResponse>
    suspend fun createVideo(videoInfo: VideoInfoBody): Result<CreateVideoResponse>
    suspend fun fetchSessionInfo(
        customer: Customer
    ): Result<SessionInfoResponse>

    val dispatchers: AppDispatchers

    val realmRepository: RealmRepository

    suspend fun disableAllFragmentLifecycleListeners()
    suspend fun removeFragmentLifecycleListener(listener: SessionLifecycleObserver)
    suspend fun unregisterActivityLifecycleListener(listener: ActivityLifecycleListener)
    fun disableFragmentLifecycleListener(screenName: String)
    fun enableFragmentLifecycleListener(screenName: String, owner: LifecycleOwner, listener: FragmentLifecycleObserver)
    suspend fun enableActivityLifecycleListener(listener: ActivityLifecycleListener)
    suspend fun addProcessLifecycleListener(listener: SessionLifecycleObserver)
    fun getContext(): Context
    val logger: Logger

    companion object {
        fun create(
            params: Params,
            sessionDataSource: SessionStore,
            screenInfoDataSource: ScreenRegistry,
            screenHttpErrorsDataSource: ScreenHttpErrorStore,
        ): SdkCore = SdkCoreImpl(
            params = params,
            sessionDataSource = sessionDataSource,
            screenInfoDataSource = screenInfoDataSource,
            screenHttpErrorsDataSource = screenHttpErrorsDataSource
        ).also {
            // Each call to create overwrites this, so sdkCoreImpl always holds the most recently
            // created instance.
            sdkCoreImpl = it
        }


        /**
         * Reading this before any create call throws UninitializedPropertyAccessException, because
         * it is lateinit.
         */
        lateinit var sdkCoreImpl: SdkCore
    }

    class SdkCoreImpl(
        private val params: Params,
        sessionDataSource: SessionStore,
        screenInfoDataSource: ScreenRegistry,
        screenHttpErrorsDataSource: ScreenHttpErrorStore,
    ) : SdkCore {
        // Fragment lifecycle owners and listeners, keyed by screen name
        private val fragmentOwners = mutableMapOf<String, LifecycleOwner>()
        /**
         * This map and fragmentOwners are kept in step: every enable writes both under the same
         * key, every disable removes both, and disableAll clears both.
         */
        private val fragmentListeners = mutableMapOf<String, FragmentLifecycleObserver>()

        /**
         * This is read with ?. below, so when it is null the activity-callback register and
         * unregister calls do nothing.
         */
        private val application = ApplicationListeners.application

        private val appContext: Context by lazy {
            ApplicationListeners.application as Context
        }

        override fun getContext(): Context {
            return appContext
        }

        override val dispatchers by lazy {
            params.dispatchers
        }

        override val logger: Logger by lazy {
            params.logger
        }
        /**
         * Params are read only when this is first used, which happens on the first network call
         * through networkComponent; the same stack is reused afterwards.
         */
        private val apiComponent: NetworkStack by lazy {
            NetworkStack.createBuilder()
                .setLogger(params.logger)
                .setCollectionApiBaseUrl(params.collectionApiBaseUrl)
                .setVideoApiBaseUrl(params.videoApiBaseUrl)
                .setNetworkContext(params.dispatchers.io)
                .setApiServiceClass(VideoApiService::class.java)
                .setOkHttpClientBuilder(params.okHttpBuilder)
                .addScreenInterceptor(screenInfoDataSource, screenHttpErrorsDataSource)
                .addScreenInterceptor(screenInfoDataSource, screenHttpErrorsDataSource)
                .build()
        }
        /**
         * The single-thread executor runs repository work one task at a time, and it is created
         * only once because the property is lazy.
         */
        override val realmRepository: RealmRepository by lazy {
            val realmDispatcher = Executors.newFixedThreadPool(1).asCoroutineDispatcher()
            RealmRepository.builder()
                .setAppContext(getContext())
                .setRealmContext(realmDispatcher)
                .setSessionDataSource(sessionDataSource)
                .setLogger(params.logger)
                .build()
        }
        /**
         * Building this on first access forces apiComponent to be built too, so neither exists
         * until a network method is called.
         */
        private val networkComponent: NetworkComponent by lazy {
            NetworkComponentImpl(apiComponent)
        }

        /**
         * All three network methods pass their argument to the shared NetworkComponent and return
         * its Result unchanged.
         */
        override suspend fun uploadSession(sessionInfo: UploadRequest): Result<UploadSessionResponse> {
            return getSdkComponent().uploadSession(sessionInfo)
        }

        override suspend fun createVideo(videoInfo: VideoInfoBody): Result<CreateVideoResponse> {
            return getSdkComponent().createVideo(videoInfo)
        }

        override suspend fun fetchSessionInfo(
            customer: Customer
        ): Result<SessionInfoResponse> {
            // This maps to the component's getSessionInformation rather than to a method with a
            // matching name.
            return getSdkComponent().getSessionInformation(customer)
        }

        override suspend fun disableAllFragmentLifecycleListeners() {
            logger.log("disableAllFragmentLifecycleListeners called with owners $fragmentOwners and listeners $fragmentListeners")
            // The observer is removed only from owners that have a listener under the same screen
            // name, and then both maps are emptied.
            fragmentOwners.forEach { (screenName, owner) ->
                fragmentListeners[screenName]?.let { listener ->
                    owner.lifecycle.removeObserver(listener)
                }
            }
            fragmentOwners.clear()
            fragmentListeners.clear()
        }
        /**
         * This removes the observer from the process lifecycle, undoing
         * addProcessLifecycleListener, not a fragment lifecycle.
         */
        override suspend fun removeFragmentLifecycleListener(listener: SessionLifecycleObserver) {
            ProcessLifecycleOwner.get().lifecycle.removeObserver(listener)
        }

        override suspend fun unregisterActivityLifecycleListener(listener: ActivityLifecycleListener) {
            application?.unregisterActivityLifecycleCallbacks(listener)
        }

        override fun disableFragmentLifecycleListener(screenName: String) {
            // An unknown screen name is harmless: both lookups give null and the removes change
            // nothing.
            fragmentListeners[screenName]?.let { listener ->
                val owner = fragmentOwners[screenName]
                owner?.lifecycle?.removeObserver(listener)
            }
            fragmentOwners.remove(screenName)
            fragmentListeners.remove(screenName)
            logger.log("disableFragmentLifecycleListener called for screen $screenName with owners $fragmentOwners and listeners $fragmentListeners")
        }

        /**
         * Adds the listener to the owner's lifecycle under the screen name, after detaching any
         * listener held for that name; disableFragmentLifecycleListener undoes it.
         */
        override fun enableFragmentLifecycleListener(screenName: String, owner: LifecycleOwner, listener: FragmentLifecycleObserver) {
            // For example, enabling "home" with owner A and then with owner B first takes the old
            // listener off A, so only B keeps an observer for "home".
            disableFragmentLifecycleListener(screenName)
            fragmentOwners[screenName] = owner
            fragmentListeners[screenName] = listener
            owner.lifecycle.addObserver(listener)
        }

        override suspend fun enableActivityLifecycleListener(listener: ActivityLifecycleListener) {
            // Unregistering first means enabling the same listener again leaves one registration
            // with the application, not two that would each receive every callback.
            unregisterActivityLifecycleListener(listener)
            application?.registerActivityLifecycleCallbacks(listener)
        }

        override suspend fun addProcessLifecycleListener(listener: SessionLifecycleObserver) {
            ProcessLifecycleOwner.get().lifecycle.addObserver(listener)
        }

        /**
         * This returns the same lazily built instance that the network methods use.
         */
        fun getSdkComponent(): NetworkComponent =
            networkComponent
    }
}
