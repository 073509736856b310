/*
 * Adds four plugins to a Flutter engine in a fixed order, starting with DecibelPlugin. Each add
 * has its own try/catch, so a failure is tied to one plugin and logged under TAG with its class
 * name.
 */
package io.flutter.plugins

import android.util.Log
import app.barcode.BarcodeReaderPlugin
import app.barcode.plugin.BarcodeScanPlugin
import app.decibel.flutter.DecibelPlugin
import dortatix.flutter.plugin.DortatixFlutterPlugin
import io.flutter.embedding.engine.FlutterEngine

/**
 * The app's plugin registrant: adds the project's plugins to the engine. A plugin that fails to
 * attach is logged and the others are still added.
 */
object GeneratedPluginRegistrant {
    private const val TAG = "GeneratedPluginRegistrant"

    /**
     * JvmStatic exposes registerWith as a static method, so Java callers can invoke it on the
     * class without INSTANCE.
     */
    @JvmStatic
    fun registerWith(flutterEngine: FlutterEngine) {
        // Only Exception is caught here. An Error thrown while creating or adding a plugin, such
        // as a missing class, is not caught and ends registration of the remaining plugins.
        try {
            flutterEngine.plugins.add(DecibelPlugin())
        } catch (e: Exception) {
            Log.e(TAG, "Error registering plugin app.decibel.flutter.DecibelPlugin", e)
        }
        try {
            flutterEngine.plugins.add(DortatixFlutterPlugin())
        } catch (e: Exception) {
            Log.e(TAG, "Error registering plugin dortatix.flutter.plugin.DortatixFlutterPlugin", e)
        }
        try {
            flutterEngine.plugins.add(BarcodeReaderPlugin())
        } catch (e: Exception) {
            Log.e(TAG, "Error registering plugin app.barcode.BarcodeReaderPlugin", e)
        }
        try {
            flutterEngine.plugins.add(BarcodeScanPlugin())
        } catch (e: Exception) {
            Log.e(TAG, "Error registering plugin app.barcode.plugin.BarcodeScanPlugin", e)
        }
    }
}
