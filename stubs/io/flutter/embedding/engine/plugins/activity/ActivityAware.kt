// Stand-in for Flutter's io.flutter.embedding.engine.plugins.activity.ActivityAware: a plugin told
// when the engine is attached to, or detached from, a host activity.
package io.flutter.embedding.engine.plugins.activity

interface ActivityAware {
    fun onAttachedToActivity(binding: ActivityPluginBinding)

    fun onDetachedFromActivityForConfigChanges()

    fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding)

    fun onDetachedFromActivity()
}
