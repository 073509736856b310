package app.observers

import app.sdk.core.SdkCore
import features.CrashReportFeature
import kotlinx.coroutines.withContext

/**
 * Registers the SDK's app-wide listeners: the activity lifecycle listener, the process lifecycle
 * observer and the crash handler. Starting again registers none of them twice.
 */
class InitializeGlobalListeners(
    private val coreSdk: SdkCore,
    private val activityLifecycleListener: ActivityLifecycleListener,
    private val sessionLifecycleObserver: SessionLifecycleObserver,
    private val crashReportFeature: CrashReportFeature
) {
    suspend fun start() {
        // Lifecycle observers may only be added on the main thread.
        withContext(coreSdk.dispatchers.ui) {
            coreSdk.logger.log("InitializeGlobalListeners.start")
            // Unregisters first, so the listener is registered once.
            coreSdk.enableActivityLifecycleListener(activityLifecycleListener)
            // The lifecycle ignores an observer it already has.
            coreSdk.addProcessLifecycleListener(sessionLifecycleObserver)
            crashReportFeature.reportCrash()
        }
    }
}
