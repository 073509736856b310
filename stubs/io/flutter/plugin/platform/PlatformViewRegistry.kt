// Stand-in for Flutter's io.flutter.plugin.platform.PlatformViewRegistry: where plugins register
// their platform view factories by view type.
package io.flutter.plugin.platform

interface PlatformViewRegistry {
    /** False when a factory is already registered for [viewTypeId]. */
    fun registerViewFactory(viewTypeId: String, factory: PlatformViewFactory): Boolean
}
