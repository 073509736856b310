/*
 * Callback ActivityTracker calls with each activity it reports destroyed.
 */
package app.lifecycle

import android.app.Activity

internal interface ActivityDestroyedListener {
    fun onActivityDestroyed(activity: Activity)
}
