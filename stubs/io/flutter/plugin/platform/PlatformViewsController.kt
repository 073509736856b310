// Stand-in for Flutter's io.flutter.plugin.platform.PlatformViewsController: the engine side of the
// "flutter/platform_views" channel. Dart's "create" (id, viewType, params encoded with the factory's
// codec) builds a view with the registered factory and shows it in the host's view container;
// "dispose" (the id) removes and disposes it.
package io.flutter.plugin.platform

import android.content.Context
import android.view.ViewGroup
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.nio.ByteBuffer

class PlatformViewsController : PlatformViewRegistry {
    private val factories = HashMap<String, PlatformViewFactory>()
    private val views = HashMap<Int, PlatformView>()
    private var context: Context? = null
    private var container: ViewGroup? = null

    override fun registerViewFactory(viewTypeId: String, factory: PlatformViewFactory): Boolean {
        if (factories.containsKey(viewTypeId)) return false
        factories[viewTypeId] = factory
        return true
    }

    fun attach(context: Context, container: ViewGroup?, messenger: BinaryMessenger) {
        this.context = context
        this.container = container
        MethodChannel(messenger, "flutter/platform_views").setMethodCallHandler(::onMethodCall)
    }

    fun detach() {
        views.keys.toList().forEach { dispose(it) }
        context = null
        container = null
    }

    private fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Only create and dispose are handled here. Flutter's controller also answers calls such
        // as resize, touch, setDirection and clearFocus, which get notImplemented in this stub.
        when (call.method) {
            "create" -> {
                val args = call.arguments as Map<*, *>
                val id = (args["id"] as Number).toInt()
                val viewType = args["viewType"] as String
                val factory = factories[viewType]
                    ?: return result.error("error", "Trying to create a platform view of unregistered type: $viewType", null)
                if (views.containsKey(id)) return result.error("error", "Trying to create an already created platform view, view id: $id", null)
                val params = (args["params"] as ByteArray?)?.let { factory.createArgsCodec?.decodeMessage(ByteBuffer.wrap(it)) }
                val view = factory.create(context, id, params)
                views[id] = view
                // The view goes straight into the host container, with no size or offset taken
                // from Dart. Flutter instead renders it through a virtual display or a
                // hybrid-composition layer.
                view.getView()?.let { container?.addView(it) }
                result.success(id)
            }
            "dispose" -> {
                val id = (call.arguments as Number).toInt()
                if (!views.containsKey(id)) return result.error("error", "Trying to dispose a platform view with unknown id: $id", null)
                dispose(id)
                result.success(null)
            }
            else -> result.notImplemented()
        }
    }

    private fun dispose(id: Int) {
        val view = views.remove(id) ?: return
        view.getView()?.let { container?.removeView(it) }
        view.dispose()
    }
}
