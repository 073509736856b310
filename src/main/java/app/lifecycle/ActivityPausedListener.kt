/*
 * Callback ActivityTracker calls with each activity it reports paused.
 */
package app.lifecycle

import android.app.Activity

internal interface ActivityPausedListener {
    fun onActivityPaused(activity: Activity)
}
