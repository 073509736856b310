/*
 * Tracks the most recently started or resumed activity through a weak reference and fans each
 * lifecycle event out to every listener in the matching queue. Events come in through the dispatch
 * methods, and listeners are added straight to the public queues.
 */
package app.lifecycle

import android.app.Activity
import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentLinkedQueue

internal object ActivityTracker {
    /**
     * Weak so the tracker never keeps an activity alive, and activity reads null once it is
     * collected.
     */
    private var currentActivity: WeakReference<Activity>? = null
    /**
     * Concurrent queues tolerate registration during dispatch without concurrent-modification
     * errors.
     */
    val startedListeners = ConcurrentLinkedQueue<ActivityStartedListener>()
    val resumedListeners = ConcurrentLinkedQueue<ActivityResumedListener>()
    val pausedListeners  = ConcurrentLinkedQueue<ActivityPausedListener>()
    val destroyedListeners  = ConcurrentLinkedQueue<ActivityDestroyedListener>()

    @JvmStatic
    val activity: Activity?
        get() = currentActivity?.get()

    fun dispatchActivityStarted(activity: Activity) {
        currentActivity = WeakReference(activity)

        for (listener in startedListeners) {
            listener.onActivityStarted(activity)
        }
    }

    fun dispatchActivityDestroyed(activity: Activity) {
        for (listener in destroyedListeners) {
            listener.onActivityDestroyed(activity)
        }
    }

    fun dispatchActivityPaused(activity: Activity) {
        for (listener in pausedListeners) {
            listener.onActivityPaused(activity)
        }
    }

    fun dispatchActivityResumed(activity: Activity) {
        currentActivity = WeakReference(activity)

        for (listener in resumedListeners) {
            listener.onActivityResumed(activity)
        }
    }
}
