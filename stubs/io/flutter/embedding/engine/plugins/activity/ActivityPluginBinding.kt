// Stand-in for Flutter's io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding: the
// host activity, and the listeners a plugin adds for its results, permission answers and new intents
// (and removes, for new intents).
package io.flutter.embedding.engine.plugins.activity

import android.app.Activity
import io.flutter.plugin.common.PluginRegistry

interface ActivityPluginBinding {
    val activity: Activity

    fun addActivityResultListener(listener: PluginRegistry.ActivityResultListener)

    fun addRequestPermissionsResultListener(listener: PluginRegistry.RequestPermissionsResultListener)

    fun addOnNewIntentListener(listener: PluginRegistry.NewIntentListener)

    fun removeOnNewIntentListener(listener: PluginRegistry.NewIntentListener)
}
