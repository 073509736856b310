/*
 * Flutter plugin that bridges Dart calls to a native SDK. Attaching to the engine registers the
 * method channel and the deep-link event channel. Attaching to an activity reads credentials from
 * the app's BuildConfig by reflection, configures the SDK with the application, and then registers
 * for new intents. Each method call is routed by name to a call on q9.e_2.h() and answered with
 * success(null), or with notImplemented for unknown names. onListen needs onAttachedToActivity to
 * have run first, because binding is lateinit.
 */
package dortatix.flutter.plugin

import android.content.Intent
import android.util.Log
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry

/** DortatixFlutterPlugin */
class DortatixFlutterPlugin: FlutterPlugin, MethodChannel.MethodCallHandler, EventChannel.StreamHandler, ActivityAware, PluginRegistry.NewIntentListener {
    /// The MethodChannel that will the communication between Flutter and native Android
    ///
    /// This local reference serves to register the plugin with the Flutter Engine and unregister it
    /// when the Flutter Engine is detached from the Activity
    private lateinit var channel : MethodChannel
    private lateinit var deeplinkChannel: EventChannel
    private lateinit var binding: ActivityPluginBinding
    /**
     * Set while a Dart listener is subscribed and cleared on cancel.
     */
    private var eventSink: EventChannel.EventSink? = null

    override fun onCancel(arguments: Any?) {
        eventSink = null
    }

    override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
        eventSink = events
        // Throws if no activity has been attached yet, since binding is only assigned at the end
        // of onAttachedToActivity.
        binding.activity.intent.data
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        // Tries packageName + ".BuildConfig" first. Otherwise it drops the first dotted segment of
        // localClassName; for example "a.b.MainActivity" becomes "b.MainActivity.BuildConfig".
        val buildConfigClass = try {
            Class.forName("${binding.activity.packageName}.BuildConfig")
        } catch (exc: ClassNotFoundException) {
            val baseName = binding.activity.localClassName.split('.').drop(1).joinToString(".")
            Class.forName("$baseName.BuildConfig")
        }

        //dortatix credentials
        val credentialsField = buildConfigClass.getDeclaredField("DORTATIX_CREDENTIALS")
        Log.d("debug", "onAttachedToActivity credentialsField == $credentialsField")
        // get(null) reads a static field. A missing field or a non-String value throws out of this
        // method and stops the rest of the setup.
        val credentials = credentialsField.get(null) as String
        Log.d("debug", "onAttachedToActivity credentials read")
        val mobileCredentialsField = buildConfigClass.getDeclaredField("DORTATIX_MOBILE_CREDENTIALS")
        Log.d("debug", "onAttachedToActivity mobileCredentialsField == $mobileCredentialsField")
        val mobileCredentials = mobileCredentialsField.get(null) as String
        Log.d("debug", "onAttachedToActivity mobileCredentials read")

        //log level
        val logLevel = try {
            val logLevelField = buildConfigClass.getDeclaredField("DORTATIX_MIN_LOG_LEVEL")
            z9.a_2.f(logLevelField.get(null) as String)
        } catch (exc: Throwable) {
            z9.a_2.DEBUG
        }

        //dortatix config
        val config = q9.f_2.b_2(credentials, mobileCredentials).a()
        q9.e_2.i(binding.activity.application, config)
        q9.e_2.h().q()
        Log.d("debug", "onAttachedToActivity dortatix configured == ")

        // set activity binding to handle onNewIntent event
        this.binding = binding
        binding.addOnNewIntentListener(this)
    }

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        // The channel names must match those used on the Dart side.
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "dortatix_flutter")
        channel.setMethodCallHandler(this)
        deeplinkChannel = EventChannel(flutterPluginBinding.binaryMessenger, "dortatix_flutter_deeplink")
        deeplinkChannel.setStreamHandler(this)
    }

    override fun onDetachedFromActivity() {
        // Also used on config changes; onReattachedToActivityForConfigChanges registers the
        // listener again.
        binding.removeOnNewIntentListener(this)
    }

    override fun onDetachedFromActivityForConfigChanges() {
        onDetachedFromActivity()
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Clearing the handlers stops the channels from calling into this plugin after the engine
        // detaches.
        channel.setMethodCallHandler(null)
        deeplinkChannel.setStreamHandler(null)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        Log.d("debug", "onMethodCall ${call.method}")
        // setUserId and setUserEmail expect a plain String argument, and any other type throws
        // ClassCastException before result is answered.
        if (call.method == "setUserId") {
            Log.d("debug", "onMethodCall setUserId 1 ${call.arguments as String}")
            q9.e_2.h().B(call.arguments as String)
            Log.d("debug", "onMethodCall setUserId 2 ${call.arguments as String}")
            result.success(null)
        } else if (call.method == "setUserEmail") {
            Log.d("debug", "onMethodCall setUserEmail 1 ${call.arguments as String}")
            q9.e_2.h().A(call.arguments as String)
            Log.d("debug", "onMethodCall setUserEmail 2 ${call.arguments as String}")
            result.success(null)
        } else if (call.method == "setRegisteredUser") {
            Log.d("debug", "onMethodCall setRegisteredUser 1 ${call.arguments as HashMap<String, String>}")
            val args = call.arguments as HashMap<String, String>
            Log.d("debug", "onMethodCall setRegisteredUser args $args")
            // Missing userId or email keys are passed as null.
            q9.e_2.h().r(args["userId"], args["email"])
            Log.d("debug", "onMethodCall setRegisteredUser 2 ")
            result.success(null)
        } else if (call.method == "reportScreenVisit") {
            val args = call.arguments as HashMap<String, String>
            // screenTitle is required (!! throws if it is absent), while screenCategory may be
            // null.
            q9.e_2.h().u(args["screenTitle"]!!, args["screenCategory"])
            result.success(null)
        } else if (call.method == "reportCustomEvent") {
            // Null arguments skip the event but still report success. A missing name becomes the
            // string "null" through toString.
            call.arguments?.let {
                val args = call.arguments as HashMap<String, Any>
                val parameters = args["parameters"] as HashMap<String, Any>
                System.out.print("reportCustomEvent args: $args")
                System.out.print("reportCustomEvent parameters: $parameters")
                q9.e_2.h().s(args["name"].toString(), parameters)
            }
            result.success(null)
        } else {
            result.notImplemented()
        }
    }

    override fun onNewIntent(intent: Intent): Boolean {
        Log.d("debug", "on New Intent: ${intent.data}")
        // Returns true, meaning the intent was handled, only when it carries a data URI.
        return intent.data != null
    }

    override fun onReattachedToActivityForConfigChanges(activityPluginBinding: ActivityPluginBinding) {
        binding = activityPluginBinding
        binding.addOnNewIntentListener(this)
    }
}
