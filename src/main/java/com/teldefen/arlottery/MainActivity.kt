/*
 * Hosts the Flutter UI and lets Dart code show or close a native splash screen. On first creation
 * the activity launches the splash itself. Later, Dart can call "invoke_splash" on the method
 * channel to launch it again, or "finish_splash" to broadcast the "finish_activity" action that
 * the splash listens for. Each handled call replies with a fixed success string, and unknown
 * method names get notImplemented.
 */
package com.teldefen.arlottery

import android.content.Intent
import android.os.Bundle
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugins.GeneratedPluginRegistrant
import io.flutter.plugin.common.MethodChannel

class MainActivity : FlutterActivity() {
    private val CHANNEL_NAME = "com.scientificgames"
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        GeneratedPluginRegistrant.registerWith(flutterEngine)
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL_NAME)
            .setMethodCallHandler { call, result ->
                when (call.method) {
                    "invoke_splash" -> {
                        startActivity(Intent(this, SplashScreenActivity::class.java))
                        result.success("SplashInvokeSuccess")
                    }
                    "finish_splash" -> {
                        // The splash is closed only indirectly, when its receiver handles this
                        // broadcast and calls finish. The reply reports success even if no splash
                        // is running.
                        sendBroadcast(Intent("finish_activity"))
                        result.success("SplashFinishSuccess")
                    }
                    else -> result.notImplemented()
                }
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A recreated activity (savedInstanceState set) has shown its splash already.
        if (savedInstanceState == null) startActivity(Intent(this, SplashScreenActivity::class.java))
    }

}
