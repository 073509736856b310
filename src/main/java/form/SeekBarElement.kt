package form

import android.view.View
import android.widget.SeekBar
import app.core.Logger
import app.model.FieldView
import app.ui.addSeekBarChangeListener

/**
 * Observed [SeekBar]. Attaches a progress listener; the first progress event
 * closes the timing window.
 *
 * @param view       the wrapped [SeekBar].
 * @param fieldView  mutable [FieldView] that accumulates focus time.
 * @param logger     shared library logger.
 */
class SeekBarElement(
    view: View,
    fieldView: FieldView,
    logger: Logger
) : FormElement<String>(view, fieldView, logger) {

    /** Logger used by this element's listeners. */
    private val formLogger: Logger = logger

    /**
     * The progress listener is not attached here. bindSeekBarListener() must be called for
     * progress events to close the window.
     */
    init {
        logger.log(formatLogMessage("FormSeekBar-init"))
        setupFocusListener()
    }

    /**
     * Binds the progress listener onto the held view. On the first progress event
     * the timing window is closed and duration computed.
     */
    fun bindSeekBarListener() {
        formatLogMessage("enableOnSeekBarChangeListener")
        (view as SeekBar).addSeekBarChangeListener { progress ->
                formLogger.log(
                    formatLogMessage(
                        "enableOnSeekBarChangeListener",
                        mutableMapOf("${fieldView.label} progress" to progress.toString())
                    )
                )
                // Only the first progress event with a nonzero result closes the window. Later
                // drags log but leave the fields unchanged.
                if (fieldView.duration == 0L) {
                    fieldView.apply {
                        endTime = System.currentTimeMillis()
                        timeIn += endTime - startTime
                        // This is a second clock read, so duration can slightly exceed the span
                        // added to timeIn.
                        duration = System.currentTimeMillis() - startTime
                    }
                }
            }
    }
}
