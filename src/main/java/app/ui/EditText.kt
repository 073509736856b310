/*
 * Wraps EditText listeners in lambdas: one helper runs a callback only for a single editor action
 * ID, and the other reports only the final text after each change.
 */
package app.ui

import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.widget.EditText
import android.widget.TextView

/**
 * Returns true, which marks the event as handled, only when id equals actionId and action has run;
 * any other id returns false and runs nothing.
 */
fun runOnEditorAction(
    actionId: Int,
    action: () -> Unit,
    v: TextView?,
    id: Int,
    e: KeyEvent?,
): Boolean =
    if (id == actionId) {
        action()
        true
    } else {
        false
    }

fun EditText.setOnEditorAction(
    action: Int,
    runAction: () -> Unit,
) {
    setOnEditorActionListener { v, id, e -> runOnEditorAction(action, runAction, v, id, e) }
}

fun EditText.addAfterTextChanged(afterTextChanged: (String, watcher: TextWatcher) -> Unit) {
    addTextChangedListener(
        object : TextWatcher {
            override fun beforeTextChanged(
                charSequence: CharSequence?,
                start: Int,
                count: Int,
                after: Int,
            ) = Unit

            override fun onTextChanged(
                charSequence: CharSequence?,
                start: Int,
                before: Int,
                count: Int,
            ) = Unit

            override fun afterTextChanged(editable: Editable?) {
                // Passing this watcher lets the callback remove it; a null editable becomes the
                // text "null" through toString.
                afterTextChanged(editable.toString(), this)
            }
        },
    )
}
