// Stand-in for Flutter's io.flutter.plugin.common.EventChannel: a stream of events over a named
// channel. Dart's "listen" and "cancel" calls reach the StreamHandler; the sink sends success and
// error envelopes, and an empty message for the end of the stream.
package io.flutter.plugin.common

import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicReference

/**
 * Flutter's EventChannel logs with Log.e when onListen or onCancel throws, including the cancel of
 * a replaced stream; this stub sends the same reply envelopes but logs nothing.
 */
class EventChannel @JvmOverloads constructor(
    private val messenger: BinaryMessenger,
    val name: String,
    private val codec: MethodCodec = StandardMethodCodec.INSTANCE
) {
    interface StreamHandler {
        fun onListen(arguments: Any?, events: EventSink)

        fun onCancel(arguments: Any?)
    }

    interface EventSink {
        fun success(event: Any?)

        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)

        fun endOfStream()
    }

    fun setStreamHandler(handler: StreamHandler?) {
        messenger.setMessageHandler(name, handler?.let { IncomingStreamRequestHandler(it) })
    }

    private inner class IncomingStreamRequestHandler(private val handler: StreamHandler) : BinaryMessenger.BinaryMessageHandler {
        private val activeSink = AtomicReference<EventSink?>(null)

        override fun onMessage(message: ByteBuffer?, reply: BinaryMessenger.BinaryReply) {
            val call = codec.decodeMethodCall(message ?: throw IllegalArgumentException("Stream request missing on $name"))
            when (call.method) {
                "listen" -> onListen(call.arguments, reply)
                "cancel" -> onCancel(call.arguments, reply)
                else -> reply.reply(null)
            }
        }

        private fun onListen(arguments: Any?, reply: BinaryMessenger.BinaryReply) {
            val sink = EventSinkImplementation()
            // A second listen replaces the first stream: its handler hears a cancel first.
            if (activeSink.getAndSet(sink) != null) {
                try {
                    handler.onCancel(null)
                } catch (e: RuntimeException) {
                    // The new stream starts all the same.
                }
            }
            try {
                handler.onListen(arguments, sink)
                reply.reply(codec.encodeSuccessEnvelope(null))
            } catch (e: RuntimeException) {
                activeSink.set(null)
                reply.reply(codec.encodeErrorEnvelope("error", e.message, null))
            }
        }

        private fun onCancel(arguments: Any?, reply: BinaryMessenger.BinaryReply) {
            if (activeSink.getAndSet(null) == null) {
                reply.reply(codec.encodeErrorEnvelope("error", "No active stream to cancel", null))
                return
            }
            try {
                handler.onCancel(arguments)
                reply.reply(codec.encodeSuccessEnvelope(null))
            } catch (e: RuntimeException) {
                reply.reply(codec.encodeErrorEnvelope("error", e.message, null))
            }
        }

        private inner class EventSinkImplementation : EventSink {
            private var ended = false

            private fun live() = !ended && activeSink.get() === this

            override fun success(event: Any?) {
                if (live()) messenger.send(name, codec.encodeSuccessEnvelope(event))
            }

            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                if (live()) messenger.send(name, codec.encodeErrorEnvelope(errorCode, errorMessage, errorDetails))
            }

            override fun endOfStream() {
                if (!live()) return
                ended = true
                messenger.send(name, null)
            }
        }
    }
}
