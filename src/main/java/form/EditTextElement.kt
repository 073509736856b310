package form

import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import app.core.Logger
import app.model.FieldView
import app.ui.addAfterTextChanged
import app.ui.setOnEditorAction
import features.FormAnalytics

/**
 * Observed [EditText]. Registers BOTH an
 * [after-text-changed][app.ui.addAfterTextChanged] listener (stashing the
 * [TextWatcher][android.text.TextWatcher] in [features.FormAnalytics.textWatchers])
 * AND an [editor-action][app.ui.setOnEditorAction] listener on
 * `IME_ACTION_DONE`.
 *
 * @param view       the wrapped [EditText].
 * @param fieldView  mutable [FieldView] that accumulates focus time.
 * @param logger     shared library logger.
 */
class EditTextElement(
    view: View,
    fieldView: FieldView,
    logger: Logger
) : FormElement<String>(view, fieldView, logger) {

    /** Logger used by this element's listeners. */
    private val formLogger: Logger = logger

    /**
     * Focus timing starts at construction. Text and editor-action listeners exist only after
     * attachListeners().
     */
    init {
        logger.log(formatLogMessage("FormEditTextElement-init"))
        setupFocusListener()
    }

    /**
     * Attaches both the after-text-changed listener and the editor-action
     * listener. The text watcher is stashed into
     * [features.FormAnalytics.textWatchers] keyed by the field name.
     */
    fun attachListeners() {
        (view as EditText).addAfterTextChanged { text, watcher ->
            formLogger.log(formatLogMessage("enableAfterTextChangedListener", mutableMapOf("text" to text)))
            if (fieldView.duration == 0L) {
                // The label must be non-null or `!!` throws. A watcher already stored under the
                // same label is replaced. Storing happens only while duration is still 0.
                FormAnalytics.textWatchers.put(fieldView.label!!, watcher)
                formLogger.log(
                    formatLogMessage(
                        "enableAfterTextChangedListener",
                        mutableMapOf("textWatcherMap" to FormAnalytics.textWatchers.toString())
                    )
                )
                formLogger.log(
                    formatLogMessage(
                        "enableAfterTextChangedListener",
                        mutableMapOf("fieldView" to fieldView.label.toString()),
                        "Setting delay for"
                    )
                )
                // Measured from the latest focus-in. Unlike the check box, endTime and timeIn are
                // left to the focus-out handler.
                fieldView.duration = System.currentTimeMillis() - fieldView.startTime
            }
        }
        formLogger.log(formatLogMessage("enableEditorActionListener"))
        (view as EditText).setOnEditorAction(EditorInfo.IME_ACTION_DONE) {
            // Whichever comes first, a text change or DONE, sets duration, and the other is then
            // skipped by this same zero check.
            if (fieldView.duration == 0L) {
                formLogger.log(
                    formatLogMessage(
                        "enableEditorActionListener",
                        mutableMapOf("fieldView" to fieldView.label.toString()),
                        "Setting delay for "
                    )
                )
                fieldView.duration = System.currentTimeMillis() - fieldView.startTime
            }
        }
    }

}
