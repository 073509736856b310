package form

import android.view.View
import android.widget.CheckBox
import android.widget.CompoundButton
import app.core.Logger
import app.model.FieldView

/**
 * Observed [CheckBox]. Attaches an
 * [OnCheckedChangeListener][android.widget.CompoundButton.OnCheckedChangeListener]
 * on top of the base focus-timing logic and closes the timing window on the
 * first check/uncheck event.
 *
 * @param view       the wrapped [CheckBox].
 * @param fieldView  mutable [FieldView] that accumulates focus time.
 * @param logger     shared library logger.
 */
class CheckBoxElement(
    view: View,
    fieldView: FieldView,
    logger: Logger
) : FormElement<String>(view, fieldView, logger) {

    /** Logger used by this element's listeners. */
    private val formLogger: Logger = logger

    /**
     * Focus timing is wired at construction. The checked listener is attached only when init() is
     * called.
     */
    init {
        logger.log(formatLogMessage("FormCheckbox-init"))
        setupFocusListener()
    }

    /**
     * [OnCheckedChangeListener][android.widget.CompoundButton.OnCheckedChangeListener]
     * body. Logs the new checked state, then on the first event closes the timing
     * window and computes the duration.
     *
     * @param button    observed [CompoundButton][android.widget.CompoundButton].
     * @param isChecked new checked state.
     */
    private fun onCheckedChanged(button: CompoundButton?, isChecked: Boolean) {
        formLogger.log(
            formatLogMessage(
                "enableOnCheckedChangeListener",
                mutableMapOf("${fieldView.label} isChecked" to isChecked.toString())
            )
        )
        // A duration of 0 means the window is still open, so only the first change that yields a
        // nonzero value closes it. One that lands in the same millisecond as startTime leaves it
        // open for the next event.
        if (fieldView.duration == 0L) {
            fieldView.apply {
                endTime = System.currentTimeMillis()
                timeIn += endTime - startTime
                // This reads the clock again, so duration can be a millisecond or so larger than
                // the span just added to timeIn.
                duration = System.currentTimeMillis() - startTime
                // The span is counted; a later focus-out adds only the time after this change.
                startTime = endTime
            }
        }
    }

    /**
     * Binds `setOnCheckedChangeListener` onto the held view.
     */
    fun bindCheckedListener() {
        (view as CheckBox).setOnCheckedChangeListener { button, state ->
            onCheckedChanged(button, state)
        }
    }

    /** Public initializer; wires the on-checked-change listener onto the view. */
    fun init() {
        bindCheckedListener()
    }
}
