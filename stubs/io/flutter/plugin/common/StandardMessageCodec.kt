// Stand-in for Flutter's io.flutter.plugin.common.StandardMessageCodec: the binary format Flutter's
// standard codec uses (one type byte per value; little-endian numbers; sizes in 1, 3 or 5 bytes;
// doubles aligned to 8 bytes), for the value types the app's channels carry: null, booleans, ints,
// longs, doubles, strings, byte arrays, lists and maps. Subclasses add types through
// writeValue / readValueOfType, as generated Dart APIs do.
package io.flutter.plugin.common

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Flutter's StandardMessageCodec also carries BigInteger and int, long, float and double arrays.
 * In this stub, writeValue throws IllegalArgumentException for those values, and readValueOfType
 * fails with "Message corrupted" on their type bytes unless a subclass handles them.
 */
open class StandardMessageCodec : MessageCodec<Any?> {

    override fun encodeMessage(message: Any?): ByteBuffer? {
        if (message == null) return null
        val stream = ByteArrayOutputStream()
        writeValue(stream, message)
        return toBuffer(stream)
    }

    override fun decodeMessage(message: ByteBuffer?): Any? {
        if (message == null) return null
        message.order(ByteOrder.LITTLE_ENDIAN)
        val value = readValue(message)
        require(!message.hasRemaining()) { "Message corrupted" }
        return value
    }

    // The method codec writes its envelopes with this codec's values.
    internal fun write(stream: ByteArrayOutputStream, value: Any?) = writeValue(stream, value)

    internal fun read(buffer: ByteBuffer): Any? = readValue(buffer)

    protected open fun writeValue(stream: ByteArrayOutputStream, value: Any?) {
        when (value) {
            null -> stream.write(NULL.toInt())
            true -> stream.write(TRUE.toInt())
            false -> stream.write(FALSE.toInt())
            is Int, is Short, is Byte -> {
                stream.write(INT.toInt())
                writeInt(stream, (value as Number).toInt())
            }
            is Long -> {
                stream.write(LONG.toInt())
                writeLong(stream, value)
            }
            is Float, is Double -> {
                stream.write(DOUBLE.toInt())
                writeAlignment(stream, 8)
                writeLong(stream, (value as Number).toDouble().toRawBits())
            }
            is CharSequence -> {
                stream.write(STRING.toInt())
                writeBytes(stream, value.toString().toByteArray(Charsets.UTF_8))
            }
            is ByteArray -> {
                stream.write(BYTE_ARRAY.toInt())
                writeBytes(stream, value)
            }
            is List<*> -> {
                stream.write(LIST.toInt())
                writeSize(stream, value.size)
                value.forEach { writeValue(stream, it) }
            }
            is Map<*, *> -> {
                stream.write(MAP.toInt())
                writeSize(stream, value.size)
                value.forEach { (k, v) ->
                    writeValue(stream, k)
                    writeValue(stream, v)
                }
            }
            else -> throw IllegalArgumentException("Unsupported value: '$value' of type '${value.javaClass}'")
        }
    }

    protected fun readValue(buffer: ByteBuffer): Any? {
        require(buffer.hasRemaining()) { "Message corrupted" }
        return readValueOfType(buffer.get(), buffer)
    }

    protected open fun readValueOfType(type: Byte, buffer: ByteBuffer): Any? = when (type) {
        NULL -> null
        TRUE -> true
        FALSE -> false
        INT -> buffer.getInt()
        LONG -> buffer.getLong()
        DOUBLE -> {
            readAlignment(buffer, 8)
            buffer.getDouble()
        }
        STRING -> String(readBytes(buffer), Charsets.UTF_8)
        BYTE_ARRAY -> readBytes(buffer)
        LIST -> {
            val size = readSize(buffer)
            ArrayList<Any?>(size).apply { repeat(size) { add(readValue(buffer)) } }
        }
        MAP -> {
            val size = readSize(buffer)
            HashMap<Any?, Any?>().apply { repeat(size) { put(readValue(buffer), readValue(buffer)) } }
        }
        else -> throw IllegalArgumentException("Message corrupted")
    }

    companion object {
        @JvmField
        val INSTANCE = StandardMessageCodec()

        private const val NULL: Byte = 0
        private const val TRUE: Byte = 1
        private const val FALSE: Byte = 2
        private const val INT: Byte = 3
        private const val LONG: Byte = 4
        private const val DOUBLE: Byte = 6
        private const val STRING: Byte = 7
        private const val BYTE_ARRAY: Byte = 8
        private const val LIST: Byte = 12
        private const val MAP: Byte = 13

        /** A direct buffer holding the stream's bytes, its position left at the end (the length). */
        internal fun toBuffer(stream: ByteArrayOutputStream): ByteBuffer {
            val bytes = stream.toByteArray()
            return ByteBuffer.allocateDirect(bytes.size).put(bytes)
        }

        private fun writeSize(stream: ByteArrayOutputStream, value: Int) {
            when {
                value < 254 -> stream.write(value)
                value <= 0xffff -> {
                    stream.write(254)
                    stream.write(value and 0xff)
                    stream.write(value ushr 8 and 0xff)
                }
                else -> {
                    stream.write(255)
                    writeInt(stream, value)
                }
            }
        }

        private fun writeInt(stream: ByteArrayOutputStream, value: Int) {
            for (shift in 0 until 32 step 8) stream.write(value ushr shift and 0xff)
        }

        private fun writeLong(stream: ByteArrayOutputStream, value: Long) {
            for (shift in 0 until 64 step 8) stream.write((value ushr shift and 0xff).toInt())
        }

        private fun writeBytes(stream: ByteArrayOutputStream, bytes: ByteArray) {
            writeSize(stream, bytes.size)
            stream.write(bytes, 0, bytes.size)
        }

        private fun writeAlignment(stream: ByteArrayOutputStream, alignment: Int) {
            val mod = stream.size() % alignment
            if (mod != 0) repeat(alignment - mod) { stream.write(0) }
        }

        private fun readSize(buffer: ByteBuffer): Int {
            val value = buffer.get().toInt() and 0xff
            return when {
                value < 254 -> value
                value == 254 -> buffer.getShort().toInt() and 0xffff
                else -> buffer.getInt()
            }
        }

        private fun readBytes(buffer: ByteBuffer): ByteArray {
            val bytes = ByteArray(readSize(buffer))
            buffer.get(bytes)
            return bytes
        }

        private fun readAlignment(buffer: ByteBuffer, alignment: Int) {
            val mod = buffer.position() % alignment
            if (mod != 0) buffer.position(buffer.position() + alignment - mod)
        }
    }
}
