package form

import android.view.View
import app.core.Logger
import app.model.FieldView
import app.ui.getWidgetTypeFromView

/**
 * Base wrapper for an observed form widget. Tracks how long the user's focus has
 * been on the field and how many times focus was (re-)acquired.
 *
 * @param T value type of the wrapped field.
 * @property view       the wrapped Android [View].
 * @property fieldView  mutable [FieldView] that accumulates `timeIn` / `inset`.
 * @property logger     shared library logger for debug output.
 */
open class FormElement<T>(
    val view: View,
    val fieldView: FieldView,
    private val logger: Logger
) {

    /**
     * Attaches an [View.OnFocusChangeListener] that stamps `startTime` on focus-in
     * (and bumps `inset`) and accumulates into `timeIn` on focus-out.
     */
    fun setupFocusListener() {
        // Both listener messages carry the same method name, so this setup line and the per-event
        // lines can be matched in the log.
        logger.log(formatLogMessage("enableFocusChangeListener"))
        view.setOnFocusChangeListener { _, hasFocus ->
            logger.log(
                formatLogMessage(
                    "enableFocusChangeListener",
                    mutableMapOf("${fieldView.label} focusChange" to hasFocus, "type" to view.getWidgetTypeFromView())
                )
            )
            with(fieldView) {
                val currentTime = System.currentTimeMillis()
                // Each focus-in restarts the window and counts one more entry in inset. Each
                // focus-out adds only that stretch, so time across visits adds up: in at 1000 and
                // out at 4000 adds 3000 to timeIn.
                if (hasFocus) {
                    startTime = currentTime
                    inset++
                } else {
                    endTime = currentTime
                    timeIn += endTime - startTime
                }
            }
        }
    }

    /**
     * Produces a consistent log message tagged with the library's emoji prefix,
     * optionally including `key: value` metadata pairs.
     *
     * @param methodName the invoked method or listener nickname.
     * @param items      optional metadata pairs to append.
     * @param otherText  optional narration inserted before the metadata.
     */
    fun formatLogMessage(
        methodName: String,
        items: Map<String, Any?> = mutableMapOf(),
        otherText: String = ""
    ): String {
        // With items empty, otherText is dropped. formatLogMessage("x", mapOf("a" to 1), "n")
        // gives "📋 FeatureFormAnalytics::x method called -> n a: 1 | ".
        var result = "📋 FeatureFormAnalytics::$methodName method called"
        if (items.isNotEmpty()) {
            result += " -> $otherText "
            for (item in items) {
                result += "${item.key}: ${item.value} | "
            }
        }
        return result
    }

}
