// Stand-in for Flutter's io.flutter.plugin.common.StandardMethodCodec: a call is its method name
// then its arguments; a success envelope is byte 0 then the value; an error envelope is byte 1
// then code, message and details; all values in the StandardMessageCodec format.
package io.flutter.plugin.common

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

class StandardMethodCodec(private val messageCodec: StandardMessageCodec) : MethodCodec {

    override fun encodeMethodCall(methodCall: MethodCall): ByteBuffer {
        val stream = ByteArrayOutputStream()
        messageCodec.write(stream, methodCall.method)
        messageCodec.write(stream, methodCall.arguments)
        return StandardMessageCodec.toBuffer(stream)
    }

    override fun decodeMethodCall(methodCall: ByteBuffer): MethodCall {
        methodCall.order(ByteOrder.LITTLE_ENDIAN)
        val method = messageCodec.read(methodCall)
        val arguments = messageCodec.read(methodCall)
        if (method is String && !methodCall.hasRemaining()) return MethodCall(method, arguments)
        throw IllegalArgumentException("Method call corrupted")
    }

    override fun encodeSuccessEnvelope(result: Any?): ByteBuffer {
        val stream = ByteArrayOutputStream()
        stream.write(0)
        messageCodec.write(stream, result)
        return StandardMessageCodec.toBuffer(stream)
    }

    override fun encodeErrorEnvelope(errorCode: String, errorMessage: String?, errorDetails: Any?): ByteBuffer {
        val stream = ByteArrayOutputStream()
        stream.write(1)
        messageCodec.write(stream, errorCode)
        messageCodec.write(stream, errorMessage)
        // The details go in exactly as given; Flutter's codec instead writes a Throwable passed as
        // details as its stack trace text.
        messageCodec.write(stream, errorDetails)
        return StandardMessageCodec.toBuffer(stream)
    }

    override fun decodeEnvelope(envelope: ByteBuffer): Any? {
        envelope.order(ByteOrder.LITTLE_ENDIAN)
        when (envelope.get().toInt()) {
            0 -> {
                val result = messageCodec.read(envelope)
                if (!envelope.hasRemaining()) return result
            }
            1 -> {
                val code = messageCodec.read(envelope)
                val message = messageCodec.read(envelope)
                val details = messageCodec.read(envelope)
                if (code is String && (message == null || message is String) && !envelope.hasRemaining())
                    throw FlutterException(code, message as String?, details)
            }
        }
        throw IllegalArgumentException("Envelope corrupted")
    }

    companion object {
        @JvmField
        val INSTANCE = StandardMethodCodec(StandardMessageCodec.INSTANCE)
    }
}
