// Stand-in for Flutter's io.flutter.embedding.engine.plugins.PluginRegistry: the engine's set of
// attached plugins, one per class.
package io.flutter.embedding.engine.plugins

interface PluginRegistry {
    fun add(plugin: FlutterPlugin)

    fun has(pluginClass: Class<out FlutterPlugin>): Boolean

    fun get(pluginClass: Class<out FlutterPlugin>): FlutterPlugin?

    fun remove(pluginClass: Class<out FlutterPlugin>)

    fun removeAll()
}
