// Stand-in for Flutter's io.flutter.embedding.engine.dart.DartExecutor and its DartMessenger: the
// engine's message routing between the platform side and the Dart program. Messages sent on one
// side reach the handler the other side set for that channel name, and the handler's answer comes
// back to the sender's reply callback; a channel with no handler answers with an empty reply.
// Here the Dart program is played by the host program through [dartMessenger], which sends to the
// platform's handlers and receives what the platform sends.
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

class DartExecutor : BinaryMessenger {
    private val platformHandlers = ConcurrentHashMap<String, BinaryMessenger.BinaryMessageHandler>()
    private val dartHandlers = ConcurrentHashMap<String, BinaryMessenger.BinaryMessageHandler>()

    /** The platform side's messenger, the one plugins use. */
    val binaryMessenger: BinaryMessenger
        get() = this

    /** The Dart side's messenger. */
    val dartMessenger: BinaryMessenger = object : BinaryMessenger {
        override fun send(channel: String, message: ByteBuffer?, callback: BinaryMessenger.BinaryReply?) =
            deliver(platformHandlers, channel, message, callback)

        override fun setMessageHandler(channel: String, handler: BinaryMessenger.BinaryMessageHandler?) =
            register(dartHandlers, channel, handler)
    }

    override fun send(channel: String, message: ByteBuffer?, callback: BinaryMessenger.BinaryReply?) =
        deliver(dartHandlers, channel, message, callback)

    override fun setMessageHandler(channel: String, handler: BinaryMessenger.BinaryMessageHandler?) =
        register(platformHandlers, channel, handler)

    private fun register(
        handlers: ConcurrentHashMap<String, BinaryMessenger.BinaryMessageHandler>,
        channel: String,
        handler: BinaryMessenger.BinaryMessageHandler?
    ) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    private fun deliver(
        handlers: ConcurrentHashMap<String, BinaryMessenger.BinaryMessageHandler>,
        channel: String,
        message: ByteBuffer?,
        callback: BinaryMessenger.BinaryReply?
    ) {
        val handler = handlers[channel]
        if (handler == null) {
            callback?.reply(null)
            return
        }
        val answered = AtomicBoolean(false)
        handler.onMessage(copy(message)) { reply ->
            // Each message is answered once.
            check(answered.compareAndSet(false, true)) { "Reply already submitted on $channel" }
            callback?.reply(copy(reply))
        }
    }

    /** The sender's bytes (its buffer up to its position), as a new buffer read from 0. */
    private fun copy(buffer: ByteBuffer?): ByteBuffer? {
        if (buffer == null) return null
        val bytes = ByteArray(buffer.position())
        buffer.duplicate().apply { flip() }.get(bytes)
        return ByteBuffer.allocateDirect(bytes.size).put(bytes).apply { flip() }
    }
}
