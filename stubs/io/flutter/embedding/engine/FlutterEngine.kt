// Stand-in for Flutter's io.flutter.embedding.engine.FlutterEngine: the engine a host activity
// creates. It routes channel messages (dartExecutor), holds the attached plugins (plugins: each
// added plugin gets onAttachedToEngine, and onAttachedToActivity while an activity is attached),
// the platform views, and dispatches the host activity's results, permission answers and new
// intents to the listeners plugins added through their ActivityPluginBinding.
package io.flutter.embedding.engine

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log
import android.view.ViewGroup
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.PluginRegistry
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityControlSurface
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.PluginRegistry.ActivityResultListener
import io.flutter.plugin.common.PluginRegistry.NewIntentListener
import io.flutter.plugin.common.PluginRegistry.RequestPermissionsResultListener
import io.flutter.plugin.platform.PlatformViewsController
import io.flutter.view.TextureRegistry

/**
 * Unlike Flutter's FlutterEngine, which loads the native engine and runs a Dart program, this stub
 * starts no Dart code: its DartExecutor only passes messages between registered handlers, and
 * destroy only detaches the activity and the plugins.
 */
class FlutterEngine(context: Context) {
    val dartExecutor = DartExecutor()
    val platformViewsController = PlatformViewsController()
    private val textureRegistry = object : TextureRegistry {}
    private val pluginBinding = FlutterPlugin.FlutterPluginBinding(
        context.applicationContext, dartExecutor.binaryMessenger, textureRegistry, platformViewsController
    )
    private val registry = ConnectionRegistry()

    val plugins: PluginRegistry
        get() = registry

    val activityControlSurface: ActivityControlSurface
        get() = registry

    /** Detaches from the activity, then detaches and drops every plugin. */
    fun destroy() {
        registry.detachFromActivity()
        registry.removeAll()
    }

    /** Attaches the platform views to a host activity's view container. */
    fun attachPlatformViews(activity: Activity, container: ViewGroup?) {
        platformViewsController.attach(activity, container, dartExecutor.binaryMessenger)
    }

    /**
     * Flutter's registry also attaches ServiceAware, BroadcastReceiverAware and
     * ContentProviderAware plugins to their components, and has a config-change detach; this stub
     * handles only ActivityAware, and nothing here calls onDetachedFromActivityForConfigChanges or
     * onReattachedToActivityForConfigChanges.
     */
    private inner class ConnectionRegistry : PluginRegistry, ActivityControlSurface {
        private val plugins = LinkedHashMap<Class<out FlutterPlugin>, FlutterPlugin>()
        private var binding: Binding? = null

        override fun add(plugin: FlutterPlugin) {
            if (has(plugin.javaClass)) {
                Log.w("FlutterEngine", "Attempted to register plugin ($plugin) but it was already registered with this FlutterEngine")
                return
            }
            plugins[plugin.javaClass] = plugin
            plugin.onAttachedToEngine(pluginBinding)
            val current = binding
            if (plugin is ActivityAware && current != null) plugin.onAttachedToActivity(current)
        }

        override fun has(pluginClass: Class<out FlutterPlugin>) = plugins.containsKey(pluginClass)

        override fun get(pluginClass: Class<out FlutterPlugin>) = plugins[pluginClass]

        override fun remove(pluginClass: Class<out FlutterPlugin>) {
            val plugin = plugins[pluginClass] ?: return
            if (plugin is ActivityAware && binding != null) plugin.onDetachedFromActivity()
            plugin.onDetachedFromEngine(pluginBinding)
            plugins.remove(pluginClass)
        }

        override fun removeAll() {
            plugins.keys.toList().forEach { remove(it) }
        }

        override fun attachToActivity(activity: Activity) {
            if (binding != null) detachFromActivity()
            val newBinding = Binding(activity)
            binding = newBinding
            plugins.values.filterIsInstance<ActivityAware>().forEach { it.onAttachedToActivity(newBinding) }
        }

        override fun detachFromActivity() {
            binding ?: return
            plugins.values.filterIsInstance<ActivityAware>().forEach { it.onDetachedFromActivity() }
            platformViewsController.detach()
            binding = null
        }

        override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray): Boolean {
            val current = binding ?: return false
            // Every listener hears the answer; it counts as handled when one of them took it.
            return current.permissionListeners.toList().map { it.onRequestPermissionsResult(requestCode, permissions, grantResults) }.any { it }
        }

        override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
            val current = binding ?: return false
            return current.resultListeners.toList().map { it.onActivityResult(requestCode, resultCode, data) }.any { it }
        }

        override fun onNewIntent(intent: Intent) {
            binding?.newIntentListeners?.toList()?.forEach { it.onNewIntent(intent) }
        }
    }

    /**
     * Flutter's ActivityPluginBinding also lets a plugin remove its activity-result and permission
     * listeners and gives it the lifecycle; in this stub only new-intent listeners can be removed,
     * so the others stay until the binding is dropped on detach.
     */
    private class Binding(override val activity: Activity) : ActivityPluginBinding {
        val resultListeners = LinkedHashSet<ActivityResultListener>()
        val permissionListeners = LinkedHashSet<RequestPermissionsResultListener>()
        val newIntentListeners = LinkedHashSet<NewIntentListener>()

        override fun addActivityResultListener(listener: ActivityResultListener) {
            resultListeners.add(listener)
        }

        override fun addRequestPermissionsResultListener(listener: RequestPermissionsResultListener) {
            permissionListeners.add(listener)
        }

        override fun addOnNewIntentListener(listener: NewIntentListener) {
            newIntentListeners.add(listener)
        }

        override fun removeOnNewIntentListener(listener: NewIntentListener) {
            newIntentListeners.remove(listener)
        }
    }
}
