/*
 * Wires the whole client in one pass. The objects referred to by name (SessionStore,
 * ScreenRegistry, the sampling and masking sources) are singletons. The instances built here are
 * created once per build and handed to every consumer that needs them, so those consumers see one
 * state. Each value is built before anything that takes it, which fixes the order of the
 * statements. Listeners and observers reach SdkImpl only through InitializeGlobalListeners.
 * Calling build twice yields two clients with separate scopes and features that share the same
 * singletons.
 */
package app.client

import androidx.core.view.GestureDetectorCompat
import app.config.Params
import app.core.ScreenRegistry
import app.core.SessionStore
import app.core.WindowCallbackRegistry
import app.interactions.ScrollAttentionDataSource
import app.interactions.ScrollEventDataSource
import app.lifecycle.ApplicationListeners
import app.masking.AutoMaskingDataSource
import app.masking.ScreenMaskedViewsDataSource
import app.observers.ActivityLifecycleListener
import app.observers.InitializeGlobalListeners
import app.observers.LocalLeadId
import app.observers.SessionLifecycleObserver
import app.observers.TouchGestureListener
import app.recording.ScreenIndexDataSource
import app.recording.ScreenRecordingDataSource
import app.sampling.SamplingDataSource
import app.sampling.SamplingResultDataSource
import app.sampling.SamplingValidator
import app.screenshot.ScreenshotCapturer
import app.sdk.core.SdkCore
import app.session.SessionTimeDataSource
import app.touch.TouchEventDataSource
import customer.consent.CustomerConsentRepository
import customer.consent.MemoryConsentDataSource
import customer.consent.RealmConsentDataSource
import customer.consent.SamplingConsentChecker
import errors.DecibelCrashReporter
import errors.ScreenHttpErrorStore
import features.CrashReportFeature
import features.CustomDimensionFeature
import features.Dependencies
import features.FeatureMasker
import features.FeatureScreen
import features.FeatureSessionReplay
import features.FeatureTouch
import features.GoalFeature
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import orientation.DeviceOrientation
import orientation.OrientationTypeDataSource
import performance.BatteryLevelTracker
import performance.CpuUsageTracker
import performance.MemoryUsageTracker
import performance.MonitorAppPerformance
import tasks.SessionTasks
import upload.UploadTasks
import usecase.CreateSessionUseCase
import velrerio.internal.SdkImpl

/**
 * Builds the SDK client from [params]: every collaborator the client, its features, observers and
 * workers share is created here once and handed on. The application must be known
 * ([ApplicationListeners]) before [build] is called.
 */
class CollectionClientBuilder(private val params: Params) {

    /**
     * Checked first, so nothing is created when the application is missing; the failure reaches
     * the caller as IllegalStateException.
     */
    fun build(): SdkImpl {
        val context = ApplicationListeners.application
            ?: throw IllegalStateException("The application is not available yet.")

        // Work launched by the client outlives each call, and one failing job cancels no other.
        val sdkSession = CoroutineScope(SupervisorJob() + params.dispatchers.background)

        // Built before the features because many collaborators below, and SdkImpl, take it.
        val coreSdk = SdkCore.create(
            params = params,
            sessionDataSource = SessionStore,
            screenInfoDataSource = ScreenRegistry,
            screenHttpErrorsDataSource = ScreenHttpErrorStore
        )

        // One checker serves featureScreen, featureSessionReplay, activityLifecycleListener and
        // SdkImpl (as validateCustomerConsents). It reads MemoryConsentDataSource, the same object
        // that the consent repository and SdkImpl receive.
        val samplingConsentChecker = SamplingConsentChecker(
            MemoryConsentDataSource,
            SamplingDataSource,
            SamplingResultDataSource
        )
        // One instance is shared by activityLifecycleListener, DeviceOrientation and SdkImpl, so
        // all three hold the same source.
        val orientationTypeDataSource = OrientationTypeDataSource()

        // Built before featureScreen and activityLifecycleListener, which take it; its gesture
        // detector is bound to the application context found above.
        val featureTouch = FeatureTouch(
            coreSdk,
            TouchEventDataSource,
            ScrollAttentionDataSource,
            ScrollEventDataSource,
            WindowCallbackRegistry,
            GestureDetectorCompat(context, TouchGestureListener),
            SessionStore
        )
        // UploadTasks is created only for featureScreen; no other collaborator holds it.
        val featureScreen = FeatureScreen(
            coreSdk,
            sdkSession,
            SessionStore,
            ScreenRegistry,
            ScreenRecordingDataSource,
            ScreenIndexDataSource,
            UploadTasks(coreSdk),
            SamplingDataSource,
            SamplingResultDataSource,
            featureTouch,
            ScrollAttentionDataSource,
            samplingConsentChecker
        )
        // Used only by featureSessionReplay, which also receives the two masking sources directly.
        val featureMasker = FeatureMasker(AutoMaskingDataSource, ScreenMaskedViewsDataSource, params.logger)
        val featureSessionReplay = FeatureSessionReplay(
            params,
            sdkSession,
            ScreenRecordingDataSource,
            ScreenMaskedViewsDataSource,
            AutoMaskingDataSource,
            featureMasker,
            ScreenshotCapturer(params.logger),
            samplingConsentChecker
        )
        // Shared by activityLifecycleListener and SdkImpl; its trackers are objects passed by
        // name.
        val monitorAppPerformance = MonitorAppPerformance(
            sdkSession,
            coreSdk,
            CpuUsageTracker,
            MemoryUsageTracker,
            BatteryLevelTracker
        )
        // The crash reporter gets the application context and the screen, recording, index and
        // touch sources. The feature wrapping it goes both to InitializeGlobalListeners and to
        // SdkImpl as featureErrorAnalytics.
        val crashReportFeature = CrashReportFeature(
            DecibelCrashReporter(
                context,
                params,
                coreSdk,
                sdkSession,
                ScreenRegistry,
                ScreenRecordingDataSource,
                ScreenIndexDataSource,
                TouchEventDataSource
            )
        )

        val sessionTasks = SessionTasks(coreSdk)
        // sessionTasks is built first because createSession takes it. Both reach SdkImpl, and
        // createSession is also handed to sessionLifecycleObserver.
        val createSession = CreateSessionUseCase(coreSdk, sdkSession, SessionStore, sessionTasks)

        // Neither this listener nor sessionLifecycleObserver is passed to SdkImpl; both are
        // reached only through InitializeGlobalListeners.
        val activityLifecycleListener = ActivityLifecycleListener(
            SessionStore,
            ScreenRegistry,
            orientationTypeDataSource,
            featureScreen,
            featureSessionReplay,
            featureTouch,
            monitorAppPerformance,
            params,
            samplingConsentChecker
        )
        val sessionLifecycleObserver = SessionLifecycleObserver(
            params.logger,
            SessionTimeDataSource(),
            SessionStore,
            ScreenIndexDataSource,
            createSession
        )

        // Several collaborators are built inline here because only SdkImpl holds them: the custom
        // dimension, goal and featureHttpError features, the consent repository over
        // coreSdk.realmRepository, DeviceOrientation, the sampling validator and LocalLeadId.
        return SdkImpl(
            sdkSession = sdkSession,
            coreSdk = coreSdk,
            sessionDataSource = SessionStore,
            screenInfoDataSource = ScreenRegistry,
            screenRecordingDataSource = ScreenRecordingDataSource,
            featureCustomDimension = CustomDimensionFeature(coreSdk, ScreenRegistry),
            featureErrorAnalytics = crashReportFeature,
            featureGoal = GoalFeature(coreSdk, ScreenRegistry),
            featureHttpError = Dependencies(coreSdk, ScreenRegistry),
            featureScreen = featureScreen,
            featureSessionReplay = featureSessionReplay,
            featureTouch = featureTouch,
            customerConsentRepository = CustomerConsentRepository(
                coreSdk,
                MemoryConsentDataSource,
                RealmConsentDataSource(coreSdk.realmRepository)
            ),
            customerConsentDataSource = MemoryConsentDataSource,
            initializeGlobalListeners = InitializeGlobalListeners(
                coreSdk,
                activityLifecycleListener,
                sessionLifecycleObserver,
                crashReportFeature
            ),
            deviceOrientation = DeviceOrientation(orientationTypeDataSource),
            orientationTypeDataSource = orientationTypeDataSource,
            samplingDataSource = SamplingDataSource,
            samplingResultDataSource = SamplingResultDataSource,
            validateSampling = SamplingValidator(coreSdk, SamplingDataSource, SamplingResultDataSource),
            monitorAppPerformance = monitorAppPerformance,
            validateCustomerConsents = samplingConsentChecker,
            localLeadId = LocalLeadId(coreSdk),
            sessionTasks = sessionTasks,
            createSession = createSession
        )
    }
}
