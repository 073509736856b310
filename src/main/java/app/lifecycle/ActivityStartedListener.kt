/*
 * Callback ActivityTracker calls with each activity it reports started.
 */
package app.lifecycle

import android.app.Activity

internal interface ActivityStartedListener {
    fun onActivityStarted(activity: Activity)
}
