package form

import android.view.View
import android.widget.CompoundButton
import android.widget.Switch
import androidx.appcompat.widget.SwitchCompat
import app.core.Logger
import app.model.FieldView
import app.types.ViewTagType
import java.util.Locale

/**
 * Observed [Switch] or [SwitchCompat]. Detected by checking whether the
 * held view's lowercased class simple-name contains
 * [ViewTagType.SWITCH_COMPAT]. Once the dispatch is done the rest of the
 * behaviour mirrors [CheckBoxElement] (on-checked-change close + duration).
 *
 * @param view       the wrapped [Switch] / [SwitchCompat].
 * @param fieldView  mutable [FieldView] that accumulates focus time.
 * @param logger     shared library logger.
 */
class SwitchElement(
    view: View,
    fieldView: FieldView,
    logger: Logger
) : FormElement<String>(view, fieldView, logger) {

    /** Logger used by this element's listeners. */
    private val formLogger: Logger = logger

    /**
     * The checked listener is attached only when init() calls bindSwitchListener().
     */
    init {
        logger.log(formatLogMessage("FormSwitch-init"))
        setupFocusListener()
    }

    /**
     * [OnCheckedChangeListener][android.widget.CompoundButton.OnCheckedChangeListener]
     * body. Same as the check box's handler.
     *
     * @param button    [CompoundButton] whose state changed.
     * @param isChecked new checked state.
     */
    private fun onCheckedChanged(button: CompoundButton?, isChecked: Boolean) {
        formLogger.log(
            formatLogMessage(
                "enableOnCheckedChangeListener",
                mutableMapOf("${fieldView.label} isChecked" to isChecked.toString())
            )
        )
        // Same rule as the check box: duration 0 marks an open window. The first change with a
        // nonzero result sets endTime, adds to timeIn and fixes duration.
        if (fieldView.duration == 0L) {
            fieldView.apply {
                endTime = System.currentTimeMillis()
                timeIn += endTime - startTime
                duration = System.currentTimeMillis() - startTime
                // The span is counted; a later focus-out adds only the time after this change.
                startTime = endTime
            }
        }
    }

    /**
     * Dispatches onto [SwitchCompat.setOnCheckedChangeListener] or
     * [Switch.setOnCheckedChangeListener] based on the held view's class
     * simple-name and attaches the close-timing listener.
     */
    fun bindSwitchListener() {
        // Locale.ROOT keeps the lowercasing independent of the device language, which can change
        // letters such as "I". Any view whose class name lacks the SWITCH_COMPAT value is cast to
        // Switch, so a view that is neither throws ClassCastException.
        val isSwitchCompat = view::class.simpleName?.lowercase(Locale.ROOT)?.contains(ViewTagType.SWITCH_COMPAT.value)
        // simpleName is null for anonymous classes, and then `!!` throws here.
        if (isSwitchCompat!!) {
            (view as SwitchCompat).setOnCheckedChangeListener { button, state ->
                onCheckedChanged(button, state)
            }
        } else {
            (view as Switch).setOnCheckedChangeListener { button, state ->
                onCheckedChanged(button, state)
            }
        }
    }

    /** Public initializer; wires the on-checked-change listener onto the view. */
    fun init() {
        bindSwitchListener()
    }
}
