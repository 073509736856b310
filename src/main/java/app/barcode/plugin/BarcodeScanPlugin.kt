/*
 * Connects the barcode scanner to a Flutter engine and its activity. Engine attach builds a
 * ScannerHandler and a ChannelHandler around it. Activity attach registers that handler for
 * activity and permission results and gives it the activity. Engine detach stops the channel and
 * drops both.
 */
package app.barcode.plugin

import de.mintware.barcode_scan.ChannelHandler
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding

/** BarcodeScanPlugin */
class BarcodeScanPlugin : FlutterPlugin, ActivityAware {

    private var channelHandler: ChannelHandler? = null
    private var scanHandler: ScannerHandler? = null

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        // Both handlers are set together in onAttachedToEngine, so a non-null channelHandler means
        // scanHandler is set too; otherwise nothing is registered.
        channelHandler ?: return
        binding.addActivityResultListener(scanHandler!!)
        binding.addRequestPermissionsResultListener(scanHandler!!)
        scanHandler!!.setActivity(binding.activity)
    }

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        val application = flutterPluginBinding.applicationContext
        // Uses the application context, so the handler exists before any activity is attached.
        scanHandler = ScannerHandler(application)
        channelHandler = ChannelHandler(scanHandler!!)
        channelHandler!!.startListening(flutterPluginBinding.binaryMessenger)
    }

    override fun onDetachedFromActivity() {
        channelHandler ?: return
        scanHandler!!.setActivity(null)
    }

    override fun onDetachedFromActivityForConfigChanges() {
        onDetachedFromActivity()
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channelHandler ?: return
        channelHandler!!.stopListening()
        channelHandler = null
        scanHandler = null
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        onAttachedToActivity(binding)
    }
}
