// Stand-in for the barcode scan library's de.mintware.barcode_scan.ChannelHandler: the method
// channel "de.mintware.barcode_scan", whose "scan" and "requestCameraPermission" calls go to the
// app's ScannerHandler, which answers them.
package de.mintware.barcode_scan

import app.barcode.plugin.ScannerHandler
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class ChannelHandler(private val scannerHandler: ScannerHandler) : MethodChannel.MethodCallHandler {
    private var methodChannel: MethodChannel? = null

    fun startListening(messenger: BinaryMessenger) {
        if (methodChannel != null) stopListening()
        methodChannel = MethodChannel(messenger, "de.mintware.barcode_scan").apply { setMethodCallHandler(this@ChannelHandler) }
    }

    fun stopListening() {
        methodChannel?.setMethodCallHandler(null)
        methodChannel = null
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "scan" -> scannerHandler.scan(result)
            "requestCameraPermission" -> scannerHandler.requestCameraPermission(result)
            else -> result.notImplemented()
        }
    }
}
