/*
 * Connects the Dart side to a DecibelApi implementation. Each message class turns into a
 * positional field list with toList and back with fromList. DecibelApiCodec wraps those lists in a
 * type byte, and setUp registers one handler per method that decodes the argument, calls the
 * implementation and replies. A field's index in toList must match the index fromList reads, and a
 * class's type byte in writeValue must match its position in readers. Numbers are converted
 * through Number, because the standard codec may hand back either an Int or a Long for the same
 * Dart int.
 */
package app.decibel.flutter

import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MessageCodec
import io.flutter.plugin.common.StandardMessageCodec
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

/*
 * The plugin's Dart API, in the form of a generated Pigeon API: one message channel per method
 * ("dev.flutter.pigeon.DecibelApi.<method>"), each message a one-element list holding the method's
 * message object; the answer is [null] on success or [error class, message, stack trace].
 * Message objects travel as their field lists under their own type bytes (128 and up).
 */

private fun Any?.toLongValue(): Long = (this as Number).toLong()

/**
 * A null consents list survives the round trip as null.
 */
data class ConsentsMessage(val consents: List<Int>? = null) {
    fun toList(): List<Any?> = listOf(consents)

    companion object {
        fun fromList(list: List<Any?>) = ConsentsMessage((list[0] as List<*>?)?.map { (it as Number).toInt() })
    }
}

/**
 * Fields travel as [account, property, consents]; the two IDs are read with toLongValue, so an Int
 * on the wire still becomes a Long.
 */
data class AccountInitMessage(val account: Long, val property: Long, val consents: List<Int>? = null) {
    fun toList(): List<Any?> = listOf(account, property, consents)

    companion object {
        fun fromList(list: List<Any?>) =
            AccountInitMessage(list[0].toLongValue(), list[1].toLongValue(), (list[2] as List<*>?)?.map { (it as Number).toInt() })
    }
}

data class StringDimensionMessage(val dimensionName: String, val value: String) {
    fun toList(): List<Any?> = listOf(dimensionName, value)

    companion object {
        fun fromList(list: List<Any?>) = StringDimensionMessage(list[0] as String, list[1] as String)
    }
}

/**
 * value is read through Number, so a whole number decoded as an integer still becomes a Double.
 */
data class NumberDimensionMessage(val dimensionName: String, val value: Double) {
    fun toList(): List<Any?> = listOf(dimensionName, value)

    companion object {
        fun fromList(list: List<Any?>) = NumberDimensionMessage(list[0] as String, (list[1] as Number).toDouble())
    }
}

data class BooleanDimensionMessage(val dimensionName: String, val value: Boolean) {
    fun toList(): List<Any?> = listOf(dimensionName, value)

    companion object {
        fun fromList(list: List<Any?>) = BooleanDimensionMessage(list[0] as String, list[1] as Boolean)
    }
}

data class ScreenStartMessage(val screenId: Long, val screenName: String, val startTime: Long) {
    fun toList(): List<Any?> = listOf(screenId, screenName, startTime)

    companion object {
        fun fromList(list: List<Any?>) = ScreenStartMessage(list[0].toLongValue(), list[1] as String, list[2].toLongValue())
    }
}

data class ScreenEndMessage(val screenId: Long, val screenName: String, val endTime: Long) {
    fun toList(): List<Any?> = listOf(screenId, screenName, endTime)

    companion object {
        fun fromList(list: List<Any?>) = ScreenEndMessage(list[0].toLongValue(), list[1] as String, list[2].toLongValue())
    }
}

/**
 * A plain class, so two messages with equal fields are not equal; the image bytes are the
 * ByteArray the codec decoded.
 */
class ScreenshotMessage(val screenshotData: ByteArray, val screenId: Long, val screenName: String, val startFocusTime: Long) {
    fun toList(): List<Any?> = listOf(screenshotData, screenId, screenName, startFocusTime)

    companion object {
        fun fromList(list: List<Any?>) =
            ScreenshotMessage(list[0] as ByteArray, list[1].toLongValue(), list[2] as String, list[3].toLongValue())
    }
}

/**
 * value may be null; when present it is converted through Number to Double.
 */
data class GoalMessage(val goal: String, val value: Double? = null) {
    fun toList(): List<Any?> = listOf(goal, value)

    companion object {
        fun fromList(list: List<Any?>) = GoalMessage(list[0] as String, (list[1] as Number?)?.toDouble())
    }
}

/** The standard codec plus the message objects, each under its own type byte. */
object DecibelApiCodec : StandardMessageCodec() {
    /**
     * Position i reads type byte 128 + i, so this order must match the numbers in writeValue; for
     * example, index 5 is ScreenStartMessage for byte 133.
     */
    private val readers: List<(List<Any?>) -> Any> = listOf(
        ConsentsMessage::fromList, AccountInitMessage::fromList, StringDimensionMessage::fromList,
        NumberDimensionMessage::fromList, BooleanDimensionMessage::fromList, ScreenStartMessage::fromList,
        ScreenEndMessage::fromList, ScreenshotMessage::fromList, GoalMessage::fromList
    )

    override fun readValueOfType(type: Byte, buffer: ByteBuffer): Any? {
        // Byte is signed, so the mask is needed: byte 0x85 is -123, masks to 133 and gives index
        // 5. Bytes outside 128..136 go to the standard codec.
        val index = (type.toInt() and 0xff) - 128
        if (index !in readers.indices) return super.readValueOfType(type, buffer)
        // The field list that follows the type byte is read with the same codec, then passed to
        // the matching fromList.
        return readers[index](readValue(buffer) as List<Any?>)
    }

    override fun writeValue(stream: ByteArrayOutputStream, value: Any?) {
        val fields = when (value) {
            is ConsentsMessage -> 128 to value.toList()
            is AccountInitMessage -> 129 to value.toList()
            is StringDimensionMessage -> 130 to value.toList()
            is NumberDimensionMessage -> 131 to value.toList()
            is BooleanDimensionMessage -> 132 to value.toList()
            is ScreenStartMessage -> 133 to value.toList()
            is ScreenEndMessage -> 134 to value.toList()
            is ScreenshotMessage -> 135 to value.toList()
            is GoalMessage -> 136 to value.toList()
            else -> return super.writeValue(stream, value)
        }
        // Writes the low byte of the type number, then the field list through this same
        // writeValue, so nested message objects are encoded too.
        stream.write(fields.first)
        writeValue(stream, fields.second)
    }
}

/**
 * Each method receives its message as sent, which is null when Dart sent null.
 */
interface DecibelApi {
    fun initAccountWithConsents(accountWithConsents: AccountInitMessage?)
    fun grantConsents(consents: ConsentsMessage?)
    fun revokeConsents(consents: ConsentsMessage?)
    fun setStringDimension(stringDimension: StringDimensionMessage?)
    fun setNumberDimension(numberDimension: NumberDimensionMessage?)
    fun setBooleanDimension(flagDimension: BooleanDimensionMessage?)
    fun startScreen(screenState: ScreenStartMessage?)
    fun endScreen(screenState: ScreenEndMessage?)
    fun sendScreenshot(screenshot: ScreenshotMessage?)
    fun setGoal(goal: GoalMessage?)

    companion object {
        val codec: MessageCodec<Any?> = DecibelApiCodec

        /** Sets up [api] to handle the messages Dart sends on [binaryMessenger]; a null api removes the handlers. */
        fun setUp(binaryMessenger: BinaryMessenger, api: DecibelApi?) {
            handle(binaryMessenger, "initAccountWithConsents", api) { a, m -> a.initAccountWithConsents(m as AccountInitMessage?) }
            handle(binaryMessenger, "grantConsents", api) { a, m -> a.grantConsents(m as ConsentsMessage?) }
            handle(binaryMessenger, "revokeConsents", api) { a, m -> a.revokeConsents(m as ConsentsMessage?) }
            handle(binaryMessenger, "setStringDimension", api) { a, m -> a.setStringDimension(m as StringDimensionMessage?) }
            handle(binaryMessenger, "setNumberDimension", api) { a, m -> a.setNumberDimension(m as NumberDimensionMessage?) }
            handle(binaryMessenger, "setBooleanDimension", api) { a, m -> a.setBooleanDimension(m as BooleanDimensionMessage?) }
            handle(binaryMessenger, "startScreen", api) { a, m -> a.startScreen(m as ScreenStartMessage?) }
            handle(binaryMessenger, "endScreen", api) { a, m -> a.endScreen(m as ScreenEndMessage?) }
            handle(binaryMessenger, "sendScreenshot", api) { a, m -> a.sendScreenshot(m as ScreenshotMessage?) }
            handle(binaryMessenger, "setGoal", api) { a, m -> a.setGoal(m as GoalMessage?) }
        }

        // Builds the channel named after the method. It either clears the channel's handler (null
        // api) or installs one that answers every message.
        private fun handle(binaryMessenger: BinaryMessenger, method: String, api: DecibelApi?, call: (DecibelApi, Any?) -> Unit) {
            val channel = BasicMessageChannel(binaryMessenger, "dev.flutter.pigeon.DecibelApi.$method", codec)
            if (api == null) {
                channel.setMessageHandler(null)
                return
            }
            channel.setMessageHandler { message, reply ->
                val answer: List<Any?> = try {
                    // The argument is the message's first element. A cast that fails here throws
                    // and is answered as an error, like any exception from the implementation.
                    call(api, (message as List<*>)[0])
                    listOf(null)
                } catch (e: Throwable) {
                    // Every Throwable, Errors included, is caught and answered instead of being
                    // rethrown.
                    listOf(e.javaClass.simpleName, e.toString(), android.util.Log.getStackTraceString(e))
                }
                // Both paths reach this single reply, so each message is answered exactly once.
                reply.reply(answer)
            }
        }
    }
}
