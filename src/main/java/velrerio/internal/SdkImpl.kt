/*
 * Turns each public call of the collection client into a coroutine launched on sdkSession, so the
 * caller never waits for the work to run. Most methods log and then hand their arguments to one
 * feature object or data source. initializeCustomer is the setup path: it updates the session and
 * prepares session tasks on the caller's thread, then starts three coroutines, and only the
 * consent setup waits for session creation. startScreen records a ScreenInfo in
 * screenInfoDataSource, and saveScreenShot checks for that record before it stores a screenshot.
 * Each consent change starts the global listeners again.
 */
package velrerio.internal

import app.config.Customer
import app.config.Multiplatform
import app.config.ScreenInfo
import app.core.ScreenRegistry
import app.core.SessionStore
import app.lifecycle.ActivityTracker
import app.model.CustomDimensionBoolean
import app.model.CustomDimensionDouble
import app.model.CustomDimensionString
import app.observers.InitializeGlobalListeners
import app.observers.LocalLeadId
import app.observers.PreviousSessions
import app.sampling.SamplingDataSource
import app.sampling.SamplingResultDataSource
import app.sampling.SamplingValidator
import app.sdk.core.SdkCore
import app.types.Currency
import app.types.RecordingScope
import app.types.SourceType
import customer.consent.CustomerConsentRepository
import customer.consent.MemoryConsentDataSource
import customer.consent.SamplingConsentChecker
import features.CrashReportFeature
import features.CustomDimensionFeature
import features.Dependencies
import features.FeatureScreen
import features.FeatureSessionReplay
import features.FeatureTouch
import features.FormAnalytics
import features.GoalFeature
import orientation.DeviceOrientation
import orientation.OrientationTypeDataSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import performance.MonitorAppPerformance
import client.CollectionClient
import app.recording.ScreenRecordingDataSource
import usecase.CreateSessionUseCase
import tasks.SessionTasks

/**
 * Implementation of the [CollectionClient] interface.
 *
 * This class handles initializing the SDK, starting/ending screens,
 * and sending customer data such as goals and custom dimensions.
 */
class SdkImpl(
    private val sdkSession: CoroutineScope,
    private val coreSdk: SdkCore,
    private val sessionDataSource: SessionStore,
    private val screenInfoDataSource: ScreenRegistry,
    private val screenRecordingDataSource: ScreenRecordingDataSource,
    private val featureCustomDimension: CustomDimensionFeature,
    private val featureErrorAnalytics: CrashReportFeature,
    private val featureGoal: GoalFeature,
    private val featureHttpError: Dependencies,
    private val featureScreen: FeatureScreen,
    private val featureSessionReplay: FeatureSessionReplay,
    private val featureTouch: FeatureTouch,
    private val customerConsentRepository: CustomerConsentRepository,
    private val customerConsentDataSource: MemoryConsentDataSource,
    private val initializeGlobalListeners: InitializeGlobalListeners,
    private val deviceOrientation: DeviceOrientation,
    private val orientationTypeDataSource: OrientationTypeDataSource,
    private val samplingDataSource: SamplingDataSource,
    private val samplingResultDataSource: SamplingResultDataSource,
    private val validateSampling: SamplingValidator,
    private val monitorAppPerformance: MonitorAppPerformance,
    private val validateCustomerConsents: SamplingConsentChecker,
    private val localLeadId: LocalLeadId,
    private val sessionTasks: SessionTasks,
    private val createSession: CreateSessionUseCase
) : CollectionClient {
    init {
        sdkSession.launch {
            // The log runs in a coroutine, so it may appear after later calls on this object have
            // already returned.
            coreSdk.logger.log("init method called.")
        }
    }

    override fun sendGoal(
        goalName: String,
        value: Double?,
        goal: Currency?
    ) {
        // Runs on the io dispatcher. A null value or goal is passed on unchanged to the goal
        // feature.
        sdkSession.launch(coreSdk.dispatchers.io) {
            coreSdk.logger.log("sendGoal method called.")

            featureGoal.sendGoalInformation(goalName, value, goal)
        }
    }

    /**
     * @Note This method used for `Flutter`
     */
    override fun endScreen(
        screenId: Long,
        screenName: String,
        endFocusTime: Long
    ) {
        sdkSession.launch {
            coreSdk.logger.log("[FLUTTER] endScreen method called with" + "screenId: $screenId | screenName: $screenName | endFocusTime: $endFocusTime |")

            // The timestamp given to the screen feature is the endFocusTime sent by the caller,
            // not a time read here.
            featureScreen.endScreen(
                screenId = screenId,
                screenName = screenName,
                timestamp = endFocusTime
            )

            // Hooks are attached only when a tracked activity and its window both exist; otherwise
            // this step is skipped without a log.
            ActivityTracker.activity?.window?.let { window ->
                featureTouch.attachWindowHooks(
                    screenId = screenId,
                    window = window
                )
            }
        }
    }

    /**
     * @Note This method used for `Flutter`
     */
    override fun startScreen(
        screenId: Long,
        screenName: String,
        startTime: Long
    ) {
        sdkSession.launch {
            coreSdk.logger.log("[FLUTTER] startScreen method called with" + "screenId: $screenId | screenName: $screenName | startTime: $startTime |")

            // Registers the screen under screenId before the screen feature starts it.
            // saveScreenShot looks up this entry. The orientation is read at this moment, and the
            // type is always ACTIVITY.
            screenInfoDataSource.putScreen(
                screenId = screenId,
                screenInfo = ScreenInfo(
                    id = screenId,
                    name = screenName,
                    type = SourceType.ACTIVITY,
                    orientation = orientationTypeDataSource.getOrientationType().value
                )
            )

            featureScreen.startScreen(
                screenId = screenId,
                screenName = screenName,
                timestamp = startTime
            )

            // Uses wrapWindowCallback here, while endScreen uses attachWindowHooks. Both are
            // skipped when there is no current activity window.
            ActivityTracker.activity?.window?.let { window ->
                featureTouch.wrapWindowCallback(
                    screenId = screenId,
                    window = window
                )
            }
        }
    }

    override fun initialize(
        customer: Customer,
        platform: Multiplatform
    ) {
        // Default consent is the single scope ALL, so the enabled status worked out in
        // initializeCustomer is true.
        initializeCustomer(
            customer = customer,
            customerConsent = listOf(RecordingScope.ALL),
            platform = platform
        )
    }

    /**
     * @Note This method used for `Flutter`
     */
    override fun saveScreenShot(
        screenshotByteArray: ByteArray,
        screenId: Long,
        screenName: String,
        startTime: Long
    ) {
        sdkSession.launch {
            // This lookup and the putScreen in startScreen run in separate launches. Nothing in
            // this class orders them against each other.
            val screenInfo = screenInfoDataSource.getScreen(screenId = screenId)

            // A screenshot is dropped when its screen was never registered (null) or is marked
            // as uploading.
            if (screenInfo == null || screenInfo.uploading) {
                coreSdk.logger.log("[FLUTTER] saveScreenShot: ERROR! related screenInfo doesn't exists! method called with" + "screenId: $screenId | screenName: $screenName | startTime: $startTime")
                // Ends only this coroutine. The caller gets no error signal.
                return@launch
            }

            coreSdk.logger.log("[FLUTTER] saveScreenShot method called with" + "screenId: $screenId | screenName: $screenName | startTime: $startTime")

            // The caller's bytes are passed as decodedBytes, and startTime becomes startFocusTime.
            featureSessionReplay.saveDecodedScreenShot(
                decodedBytes = screenshotByteArray,
                screenId = screenId,
                screenName = screenName,
                startFocusTime = startTime,
            )
        }
    }

    override fun initializeCustomer(
        customer: Customer,
        customerConsent: List<RecordingScope>,
        platform: Multiplatform
    ) {
        // Runs synchronously, before any launch below, so the session holds the account, property
        // and local session id (taken from customer.userId) before the coroutines start.
        sessionDataSource.updateSession(
            accountId = customer.accountId,
            propertyId = customer.propertyId,
            localSessionId = customer.userId,
            platform = platform
        )

        // Also synchronous, so it finishes before any of the coroutines below are started.
        sessionTasks.prepare(customer)

        // The three launches below run in separate coroutines on different dispatchers; only the
        // consents (saved with the stored customer) wait for this first one. Inside this one, the
        // lead ID is fetched and the customer saved before the session is created with that ID.
        val sessionCreation = sdkSession.launch(coreSdk.dispatchers.io) {
            // The lead ID must be fetched first because createSession needs it as leadId.
            val uuid = localLeadId.fetch()

            coreSdk.realmRepository.saveCustomer(customer)

            createSession.execute(
                customer = customer,
                platformInfo = platform,
                leadId = uuid
            )
        }

        // Orientation loading runs on the background dispatcher, independent of session creation
        // and consent setup.
        sdkSession.launch(coreSdk.dispatchers.background) {
            deviceOrientation.load(coreSdk.getContext())
        }

        sdkSession.launch {
            coreSdk.logger.log("initialize method called with customer $customer and consent $customerConsent")

            // Crash reporting is triggered first in this coroutine, before form analytics and
            // previous sessions are initialized.
            featureErrorAnalytics.reportCrash()

            // Form analytics gets the shared scope and the screen, consent and sampling-result
            // data sources, so it works with the same state this class uses.
            FormAnalytics.initialize(
                coreSdk,
                sdkSession,
                screenInfoDataSource,
                customerConsentDataSource,
                samplingResultDataSource
            )
            PreviousSessions.initialize(
                coreSdk,
                sdkSession,
                sessionDataSource,
                screenRecordingDataSource
            )

            // true only if NONE is absent. Examples: [ALL] gives true, [NONE] gives false, [ALL,
            // NONE] gives false, and an empty list gives true because none holds trivially.
            val status = customerConsent.none { it == RecordingScope.NONE }

            // Suspends until the session-creation coroutine has completed, so consents are set
            // only after the customer is saved and the session created. The logging and setup
            // steps above run without waiting.
            sessionCreation.join()
            customerConsentRepository.initialize(
                customerConsentType = customerConsent,
                enabled = status
            )

            // Listeners start only after the consent repository is initialized, so they are
            // started with consents already in place.
            initializeGlobalListeners.start()
        }
    }

    override fun enableUserConsent(customerConsent: List<RecordingScope>) {
        // Unlike initializeCustomer, this does not wait for session creation. It can run before
        // the consent repository has been initialized.
        sdkSession.launch(coreSdk.dispatchers.io) {
            // Only the listed scopes are updated and set to enabled; other scopes are not touched
            // here.
            customerConsentRepository.update(
                customerConsentType = customerConsent,
                enabled = true
            )

            // Started again after every consent change, whether consent is enabled or disabled.
            initializeGlobalListeners.start()
        }
    }

    override fun disableUserConsent(customerConsent: List<RecordingScope>) {
        sdkSession.launch(coreSdk.dispatchers.io) {
            // Same path as enableUserConsent, with enabled set to false for the listed scopes.
            customerConsentRepository.update(
                customerConsentType = customerConsent,
                enabled = false
            )

            initializeGlobalListeners.start()
        }
    }

    override fun sendCustomDimension(
        dimension: String,
        value: String
    ) {
        // The three sendCustomDimension variants differ only in the wrapper type. They share one
        // log message, so the log does not show which type was sent.
        sdkSession.launch(coreSdk.dispatchers.io) {
            coreSdk.logger.log("sendCustomDimension method called.")

            // The dimension name and value are wrapped as a string dimension without any check on
            // the dimension name.
            featureCustomDimension.sendCustomDimension(CustomDimensionString(dimension, value))
        }
    }

    override fun sendCustomDimensionBoolean(
        dimension: String,
        value: Boolean
    ) {
        sdkSession.launch(coreSdk.dispatchers.io) {
            coreSdk.logger.log("sendCustomDimension method called.")

            // A Boolean value is wrapped as CustomDimensionBoolean and sent through the same
            // feature call.
            featureCustomDimension.sendCustomDimension(CustomDimensionBoolean(dimension, value))
        }
    }

    override fun sendCustomDimensionDouble(
        dimension: String,
        value: Double
    ) {
        sdkSession.launch(coreSdk.dispatchers.io) {
            coreSdk.logger.log("sendCustomDimension method called.")

            // A Double value is wrapped as CustomDimensionDouble and sent the same way, on the io
            // dispatcher.
            featureCustomDimension.sendCustomDimension(CustomDimensionDouble(dimension, value))
        }
    }
}
