package com.teldefen.arlottery

import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

/** One method call made from the Dart side, and what came back (null until answered). */
class DartCall {
    var answer: Pair<String, Any?>? = null
}

/** Calls [method] on [channel] from the Dart side of [engine], encoded with the standard method codec. */
fun FlutterEngine.dartInvoke(channel: String, method: String, arguments: Any? = null): DartCall {
    val call = DartCall()
    MethodChannel(dartExecutor.dartMessenger, channel).invokeMethod(method, arguments, object : MethodChannel.Result {
        override fun success(result: Any?) {
            call.answer = "success" to result
        }

        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            call.answer = "error" to errorCode
        }

        override fun notImplemented() {
            call.answer = "notImplemented" to null
        }
    })
    return call
}

/** Collects the method calls the platform side makes on [channel] towards Dart. */
fun FlutterEngine.dartListen(channel: String): MutableList<Pair<String, Any?>> {
    val calls = mutableListOf<Pair<String, Any?>>()
    MethodChannel(dartExecutor.dartMessenger, channel).setMethodCallHandler { call, result ->
        calls.add(call.method to call.arguments)
        result.success(null)
    }
    return calls
}

/** [value] encoded with the standard message codec, as Dart sends creation parameters. */
fun standardBytes(value: Any): ByteArray {
    val buffer = io.flutter.plugin.common.StandardMessageCodec.INSTANCE.encodeMessage(value)!!
    return ByteArray(buffer.position()).also { buffer.flip().get(it) }
}
