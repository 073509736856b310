/*
 * Callback ActivityTracker calls with each activity it reports resumed.
 */
package app.lifecycle

import android.app.Activity

internal interface ActivityResumedListener {
    fun onActivityResumed(activity: Activity)
}
