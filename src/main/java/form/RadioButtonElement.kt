package form

import android.view.View
import android.widget.RadioButton
import app.core.Logger
import app.model.FieldView

/**
 * Observed [RadioButton]. Attaches an `OnClickListener` and a focus-change
 * listener. Unlike the other elements, this one does **not** close
 * the timing window.
 *
 * @param view       the wrapped [RadioButton].
 * @param fieldView  mutable [FieldView] that accumulates focus time.
 * @param logger     shared library logger.
 */
class RadioButtonElement(
    view: View,
    fieldView: FieldView,
    logger: Logger
) : FormElement<String>(view, fieldView, logger) {

    /** Logger used by this element's listeners. */
    private val formLogger: Logger = logger

    /**
     * The click listener is attached only through init(). Timing here comes only from the focus
     * listener set up below.
     */
    init {
        logger.log(formatLogMessage("FormRadioButton-init"))
        setupFocusListener()
    }

    /**
     * Binds the click listener onto the held view. The listener logs a
     * `<label> clicked` entry; no [FieldView] end/duration bookkeeping.
     */
    fun bindClickListener() {
        formatLogMessage("enableClickListener")
        (view as RadioButton).setOnClickListener {
            // A click only logs. startTime, endTime, timeIn and duration change only on focus
            // events.
            formLogger.log(formatLogMessage("${fieldView.label} clicked"))
        }
    }

    /** Public initializer; wires the click listener onto the view. */
    fun init() {
        bindClickListener()
    }
}
