/*
 * Forwards Android activity lifecycle callbacks to ActivityTracker so it learns about created,
 * resumed, paused and destroyed activities. Stopped, started and save-state events are ignored.
 */
package com.zenratro.common.internal.logic.providers

import android.app.Activity
import android.app.Application
import android.os.Bundle
import app.lifecycle.ActivityTracker

internal class ActivityLifecycleListener : Application.ActivityLifecycleCallbacks {
    /**
     * Creation is reported through dispatchActivityStarted, and onActivityStarted below does
     * nothing, so each activity reaches the tracker as started only once, at creation.
     */
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        ActivityTracker.dispatchActivityStarted(activity)
    }

    override fun onActivityResumed(activity: Activity) {
        ActivityTracker.dispatchActivityResumed(activity)
    }

    override fun onActivityPaused(activity: Activity) {
        ActivityTracker.dispatchActivityPaused(activity)
    }

    override fun onActivityStopped(activity: Activity) {
        // no-op
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        // no-op
    }

    override fun onActivityDestroyed(activity: Activity) {
        ActivityTracker.dispatchActivityDestroyed(activity)
    }

    override fun onActivityStarted(activity: Activity) {
        // no-op
    }
}
