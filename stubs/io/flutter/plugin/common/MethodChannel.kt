// Stand-in for Flutter's io.flutter.plugin.common.MethodChannel: method calls over a named channel,
// encoded with a MethodCodec; each call gets one answer (success, error or not-implemented).
package io.flutter.plugin.common

import android.util.Log
import java.nio.ByteBuffer

/**
 * When a handler throws, Flutter's MethodChannel sends the exception's stack trace with the error
 * envelope; in this stub the envelope carries only the code "error" and the message, with null
 * details.
 */
class MethodChannel @JvmOverloads constructor(
    private val messenger: BinaryMessenger,
    val name: String,
    private val codec: MethodCodec = StandardMethodCodec.INSTANCE
) {
    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)

        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)

        fun notImplemented()
    }

    @JvmOverloads
    fun invokeMethod(method: String, arguments: Any?, callback: Result? = null) {
        messenger.send(name, codec.encodeMethodCall(MethodCall(method, arguments)), callback?.let { IncomingResultHandler(it) })
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) {
        messenger.setMessageHandler(name, handler?.let { IncomingMethodCallHandler(it) })
    }

    private inner class IncomingResultHandler(private val callback: Result) : BinaryMessenger.BinaryReply {
        override fun reply(reply: ByteBuffer?) {
            // No answer at all means no handler took the call.
            if (reply == null) {
                callback.notImplemented()
                return
            }
            try {
                callback.success(codec.decodeEnvelope(reply))
            } catch (e: FlutterException) {
                callback.error(e.code, e.message, e.details)
            }
        }
    }

    private inner class IncomingMethodCallHandler(private val handler: MethodCallHandler) : BinaryMessenger.BinaryMessageHandler {
        override fun onMessage(message: ByteBuffer?, reply: BinaryMessenger.BinaryReply) {
            val call = codec.decodeMethodCall(message ?: throw IllegalArgumentException("Method call missing on $name"))
            try {
                handler.onMethodCall(call, object : Result {
                    override fun success(result: Any?) = reply.reply(codec.encodeSuccessEnvelope(result))

                    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                        reply.reply(codec.encodeErrorEnvelope(errorCode, errorMessage, errorDetails))

                    override fun notImplemented() = reply.reply(null)
                })
            } catch (e: RuntimeException) {
                // A handler that throws answers the caller with an error, as the engine does.
                Log.e("MethodChannel#$name", "Failed to handle method call", e)
                reply.reply(codec.encodeErrorEnvelope("error", e.message, null))
            }
        }
    }
}
