package app.barcode

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.PluginRegistry

/**
 * Registers to capture events from the flutter activity
 * and uses them as needed
 */
public class BarcodeReaderPlugin : FlutterPlugin, ActivityAware
{
	private var viewFactory_v2: BarcodeViewFactory? = null
	// The factory the platform view registry holds: it keeps the first one registered for the view
	// type and refuses any other.
	private var registeredFactory: BarcodeViewFactory? = null
	private var flutterPluginBinding: FlutterPlugin.FlutterPluginBinding? = null

	// Only the reference is dropped here.
	override fun onDetachedFromActivity()
	{
		if (viewFactory_v2 == null) return

		viewFactory_v2 = null
	}

	// A config change detaches and then reattaches, which binds the factory to the new activity.
	override fun onDetachedFromActivityForConfigChanges() = onDetachedFromActivity()

	override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding)
	{
		flutterPluginBinding = binding
	}

	override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) { flutterPluginBinding = null }

	override fun onAttachedToActivity(binding: ActivityPluginBinding)
	{
		val activity = binding.activity
		// onAttachedToEngine must have run first, or the !! throws.
		val messenger = flutterPluginBinding!!.binaryMessenger
		val listener = ActivityListenerAdapter(binding)
		val textureRegistry = flutterPluginBinding!!.textureRegistry
		// On a reattach the registered factory serves the new activity.
		val viewFactory = registeredFactory?.also { it.activity = activity } ?: BarcodeViewFactory(activity, messenger, listener, textureRegistry)
		this.viewFactory_v2 = viewFactory
		// The factory hears the camera permission answers (request 9796) itself.
		binding.addRequestPermissionsResultListener(viewFactory)
		// This is the same string as the MethodChannel name in BarcodeViewFactory.create.
		if (flutterPluginBinding!!.platformViewRegistry.registerViewFactory("plugins.flutter.io/sg_barcodereader", viewFactory))
			registeredFactory = viewFactory
	}

	override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) = onAttachedToActivity(binding)

	// Lets the factory add activity result listeners without holding the binding itself.
	private class ActivityListenerAdapter(private val binding: ActivityPluginBinding) : Function1<PluginRegistry.ActivityResultListener, Unit>
	{
		override fun invoke(listener: PluginRegistry.ActivityResultListener)
		{
			addListener(listener)
		}

		fun addListener(listener: PluginRegistry.ActivityResultListener) { binding.addActivityResultListener(listener) }
	}
}
