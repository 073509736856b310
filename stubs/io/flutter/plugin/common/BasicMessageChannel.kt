// Stand-in for Flutter's io.flutter.plugin.common.BasicMessageChannel: plain messages over a named
// channel, encoded with a MessageCodec, each answered by one reply.
package io.flutter.plugin.common

import android.util.Log
import java.nio.ByteBuffer

class BasicMessageChannel<T>(
    private val messenger: BinaryMessenger,
    val name: String,
    private val codec: MessageCodec<T>
) {
    fun interface MessageHandler<T> {
        fun onMessage(message: T?, reply: Reply<T>)
    }

    fun interface Reply<T> {
        fun reply(reply: T?)
    }

    @JvmOverloads
    fun send(message: T?, callback: Reply<T>? = null) {
        messenger.send(name, codec.encodeMessage(message), callback?.let { BinaryMessenger.BinaryReply { r -> it.reply(codec.decodeMessage(r)) } })
    }

    fun setMessageHandler(handler: MessageHandler<T>?) {
        messenger.setMessageHandler(name, handler?.let { IncomingMessageHandler(it) })
    }

    private inner class IncomingMessageHandler(private val handler: MessageHandler<T>) : BinaryMessenger.BinaryMessageHandler {
        override fun onMessage(message: ByteBuffer?, reply: BinaryMessenger.BinaryReply) {
            try {
                handler.onMessage(codec.decodeMessage(message)) { r -> reply.reply(codec.encodeMessage(r)) }
            } catch (e: RuntimeException) {
                // As in the engine: the failure is logged and the sender gets an empty answer.
                Log.e("BasicMessageChannel#$name", "Failed to handle message", e)
                reply.reply(null)
            }
        }
    }
}
