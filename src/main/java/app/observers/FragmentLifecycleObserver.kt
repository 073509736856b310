/*
 * Tracks one fragment as an analytics and capture screen, driven by the fragment's lifecycle
 * events. On each resume it registers a screen under a new id and resolves that screen's parent
 * from the registry. It then starts performance monitoring and screen metrics, and either starts
 * capture collectors at once or waits for the activity's window transition to end. The collectors
 * for bitmaps, debounced scrolls and touches are coroutine jobs stored in the supplied maps under
 * the screen id. On pause the id is looked up again by screen name, its map entries are removed,
 * and the screen is ended and uploaded; every handler reads lateinit fields, so init must run
 * first.
 */
package app.observers

import android.os.Build
import android.transition.Transition
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import config.Config
import customer.consent.SamplingConsentChecker
import app.core.ScreenRegistry
import features.FeatureScreen
import features.FeatureSessionReplay
import features.FeatureTouch
import features.FormAnalytics
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onEach
import performance.MonitorAppPerformance
import app.recording.util.removeScreenEntry
import app.sdk.core.SdkCore
import app.config.ScreenInfo
import transitions.TransitionListenerAdapter
import app.types.SourceType
import app.ui.addTransitionListener
import app.ui.removeTransitionListener
import java.util.Date

/**
 * Serves both as a lifecycle observer, through its annotated handlers, and as a window transition
 * listener, so capture can wait until an activity transition finishes.
 */
class FragmentLifecycleObserver : TransitionListenerAdapter(), LifecycleObserver {

    /**
     * Read once in init and never refreshed on resume; when null, takeScreenshots observes
     * whole-layout bitmaps instead of this view's bitmaps.
     */
    private var view: View? = null

    private var activity: FragmentActivity? = null

    private lateinit var fragment: Fragment

    /**
     * Starts empty and is only set in onTransitionEnd; because screenName never changes, deferred
     * capture from a transition runs at most once per observer.
     */
    private lateinit var lastScreenName: String

    private lateinit var screenName: String

    private lateinit var performanceJobs: MutableMap<Long, Job>

    private lateinit var config: Config

    private lateinit var screenRegistry: ScreenRegistry

    private lateinit var performanceMonitor: MonitorAppPerformance

    private lateinit var metricsRecorder: FeatureScreen

    private lateinit var screenshotSource: FeatureSessionReplay

    private lateinit var screenshotJobs: MutableMap<Long, Job>

    private lateinit var scrollJobs: MutableMap<Long, Job>

    private lateinit var captureGate: SamplingConsentChecker

    private lateinit var touchJobs: MutableMap<Long, Job>

    private lateinit var touchRecorder: FeatureTouch
    private lateinit var coreSdk: SdkCore

    /**
     * Sets every field for this fragment; call it before adding the observer to the fragment's
     * lifecycle, whose first events arrive as soon as it is added. The screen is named after the
     * fragment's class, and the job maps may be shared with other observers (ids are unique).
     */
    fun init(
        fragment: Fragment,
        config: Config,
        coreSdk: SdkCore,
        screenRegistry: ScreenRegistry,
        performanceMonitor: MonitorAppPerformance,
        metricsRecorder: FeatureScreen,
        screenshotSource: FeatureSessionReplay,
        captureGate: SamplingConsentChecker,
        touchRecorder: FeatureTouch,
        performanceJobs: MutableMap<Long, Job>,
        screenshotJobs: MutableMap<Long, Job>,
        scrollJobs: MutableMap<Long, Job>,
        touchJobs: MutableMap<Long, Job>,
    ): FragmentLifecycleObserver = apply {
        this.fragment = fragment
        this.view = fragment.view
        this.activity = fragment.activity
        this.screenName = fragment.javaClass.simpleName
        this.lastScreenName = ""
        this.config = config
        this.coreSdk = coreSdk
        this.screenRegistry = screenRegistry
        this.performanceMonitor = performanceMonitor
        this.metricsRecorder = metricsRecorder
        this.screenshotSource = screenshotSource
        this.captureGate = captureGate
        this.touchRecorder = touchRecorder
        this.performanceJobs = performanceJobs
        this.screenshotJobs = screenshotJobs
        this.scrollJobs = scrollJobs
        this.touchJobs = touchJobs
    }

    /**
     * Starts up to three collectors for screen id on the main dispatcher: bitmaps when marketing
     * sampling allows, scrolls unconditionally, and touches when analytics sampling allows. Each
     * job is stored under id so that onPause can remove it.
     */
    private fun takeScreenshots(id: Long) {
        FormAnalytics.trackForm(screenName)
        activity?.let {
            it.takeIf { captureGate.isMarketingSampled() }?.let { act ->
                val flow = view?.let { view ->
                    screenshotSource.observeViewBitmaps(act, view)
                } ?: screenshotSource.observeLayoutBitmaps(act)

                // A view's bitmaps get a buffer of 10 and whole-layout bitmaps a buffer of 100.
                // Saving can lag the source by that many items before the producer suspends.
                val bufferSize = if (view != null) 10 else 100

                // catch sits after onEach, so a failure in saveScreenShot or in the source flow is
                // logged and ends this flow rather than reaching the scope.
                val job = flow.buffer(bufferSize)
                    .onEach { screenShot ->
                        coreSdk.logger.log(
                            "♻️ onSharedScreenshotReceived for Fragment $screenShot"
                        )
                        // Each frame is saved with a monotonic nanoTime stamp together with the
                        // screen id and name.
                        screenshotSource.saveScreenShot(screenShot, id, screenName, System.nanoTime())
                    }.catch { exception ->
                        coreSdk.logger.log(
                            "♻️ onSharedScreenshotReceived for Fragment exception $exception"
                        )
                    }
                    .onCompletion {
                        coreSdk.logger.log(
                            "♻️ onSharedScreenshotReceived onCompletion for Fragment $screenName with id $id"
                        )
                        touchJobs.removeScreenEntry(id)
                    }
                    .launchIn(CoroutineScope(Dispatchers.Main.immediate))

                screenshotJobs[id] = job
            }
        }

        // Scroll tracking needs neither an activity nor sampling consent, and it re-runs form
        // tracking on every debounced scroll for this screen.
        val job = screenshotSource.debouncedScrollFlow
            .onEach {
                coreSdk.logger.log("♻️ onScrollChanged for fragment with screenId $id")
                FormAnalytics.trackForm(screenName)
            }
            .catch { exception ->
                coreSdk.logger.log(
                    "♻️ onSharedScreenshotReceived for fragment exception $exception"
                )
            }
            .launchIn(CoroutineScope(Dispatchers.Main.immediate))

        scrollJobs[id] = job

        // Touch forwarding needs both a non-null activity and analytics sampling to pass.
        activity?.let { act ->
            if (captureGate.isAnalyticsSampled()) act else null
        }?.let {
            val touchJob = TouchGestureListener.touches
                .onEach { event ->
                    coreSdk.logger.log(
                        "♻️ onTouchEvent $event for fragment $screenName with screenId $id"
                    )
                    // The touch stream is shared, so events are tagged here with the current
                    // screen id before being recorded.
                    touchRecorder.onTouchEvent(id, event)
                }
                .catch { exception ->
                    coreSdk.logger.log(
                        "♻️ onTouchEvent for fragment $screenName with screenId $id exception $exception"
                    )
                }
                .launchIn(CoroutineScope(Dispatchers.Main.immediate))

            touchJobs[id] = touchJob
        }
    }

    /**
     * The create, destroy, start and stop handlers only log; all screen work happens on resume and
     * pause.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    fun onCreate() {
        coreSdk.logger.log("♻️ Fragment observer -> onCreate method called $screenName")
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy() {
        coreSdk.logger.log("♻️ Fragment observer -> onDestroy method called $screenName")
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    fun onPause() {
        coreSdk.logger.log("♻️ Fragment observer -> onPause method called $screenName")
        // The id is found by name instead of being kept from onResume, so it is whichever screen
        // the registry currently returns for this fragment class.
        val id = screenRegistry.findScreenByName(screenName).id
        screenRegistry.onLifecycleEvent(id, Lifecycle.Event.ON_PAUSE)
        // Removing the listener means a transition that ends after pause cannot start capture for
        // a screen that has already been closed.
        activity?.window?.removeTransitionListener(this)

        // Entries are removed for this id from every map, including maps that were never filled
        // because sampling or a pending transition skipped them.
        performanceJobs.removeScreenEntry(id)
        screenshotJobs.removeScreenEntry(id)
        scrollJobs.removeScreenEntry(id)
        touchJobs.removeScreenEntry(id)

        // The order matters: monitoring stops first, then the screen is ended, and only after that
        // is the finished screen uploaded.
        performanceMonitor.stop(id)
        metricsRecorder.endScreen(id, screenName, System.nanoTime())
        metricsRecorder.uploadScreen(id, System.nanoTime())
        coreSdk.disableFragmentLifecycleListener(screenName)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun onResume() {

        coreSdk.logger.log("♻️ Fragment observer -> onResume method called $screenName")

        // Every resume registers a new screen under a fresh nanoTime id; all job maps and the
        // performance monitor are keyed by it.
        val id = System.nanoTime()
        // Parent is the registered parent fragment, otherwise the activity
        val parent = (fragment.parentFragment?.takeIf {
            // A parent fragment counts only when its lookup returns a nonzero id; otherwise the
            // activity is used. For example, a parent fragment with id 0 under an activity
            // registered as 123 gives parent "123", and with no activity the parent is "".
            screenRegistry.findScreenByName(it.javaClass.simpleName).id != 0L
        } ?: activity)?.run {
            screenRegistry
                .findScreenByName(this.javaClass.simpleName)
                .id.toString()
        } ?: ""

        // hasParentFragment is also true for a fragment that is not visible at resume, even when
        // it has no parent fragment.
        val screenInfo = ScreenInfo(
            name = screenName,
            id = id,
            type = SourceType.FRAGMENT,
            parent = parent,
            orientation = config.screenSettings.orientation,
            hasParentFragment = fragment.parentFragment != null || !fragment.isVisible,
        )

        // Registration happens before addChild so that the same ScreenInfo instance is both stored
        // and linked under its parent.
        screenRegistry.putScreen(id, screenInfo)
        performanceJobs[id] = performanceMonitor.start(id)

        // Only a numeric parent is linked; an empty parent makes toLongOrNull return null, so no
        // child entry is added.
        parent.toLongOrNull()?.let { screenRegistry.addChild(it, screenInfo) }

        // Sibling fragments under the same parent are listed for logging only.
        val frags = fragment.parentFragment?.childFragmentManager?.fragments

        frags?.forEach { frag ->
            coreSdk.logger.log("♻️ Fragment observer -> fragment ${frag.javaClass.simpleName}")
        }

        coreSdk.logger.log(
            "♻️ Fragment observer -> parentId $parent for screen $screenName" +
                    "parent fragment: ${fragment.parentFragment?.javaClass?.simpleName} | " +
                    "isVisible: ${fragment.isVisible}"
        )
        metricsRecorder.startScreen(id, screenName, Date().time)

        // isActivityTransitionRunning exists only from API 26 onwards. On older versions, or when
        // no transition is running, capture starts at once; otherwise it waits for
        // onTransitionEnd.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && activity?.isActivityTransitionRunning == true) {
            coreSdk.logger.log(
                "♻️ Fragment observer -> isActivityTransitionRunning true"
            )
            // The non-null assertion depends on the check above having already seen a non-null
            // activity.
            activity!!.window.addTransitionListener(this)
        } else {
            coreSdk.logger.log(
                "♻️ Fragment observer -> isActivityTransitionRunning false"
            )
            takeScreenshots(id)
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onStart() {
        coreSdk.logger.log("♻️ Fragment observer -> onStart method called $screenName")
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onStop() {
        coreSdk.logger.log("♻️ Fragment observer -> onStop method called $screenName")
    }

    /**
     * Runs when the activity's window transition registered in onResume finishes.
     */
    override fun onTransitionEnd(transition: Transition) {
        super.onTransitionEnd(transition)
        coreSdk.logger.log(
            "♻️ Fragment observer -> onTransitionEnd"
        )
        if (lastScreenName != screenName) {
            lastScreenName = screenName
            // Capture uses the id the registry returns for this screen name, which onResume
            // registered before deferring.
            takeScreenshots(screenRegistry.findScreenByName(lastScreenName).id)
        }
    }
}
