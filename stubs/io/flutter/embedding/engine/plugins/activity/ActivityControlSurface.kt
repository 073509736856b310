// Stand-in for Flutter's io.flutter.embedding.engine.plugins.activity.ActivityControlSurface: what
// the host activity tells the engine (attach, detach, and the events its plugins listen for).
package io.flutter.embedding.engine.plugins.activity

import android.app.Activity
import android.content.Intent

interface ActivityControlSurface {
    fun attachToActivity(activity: Activity)

    fun detachFromActivity()

    /** True when a plugin's listener handled the answer. */
    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray): Boolean

    /** True when a plugin's listener handled the result. */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean

    fun onNewIntent(intent: Intent)
}
