package app.ui

import android.view.View
import app.types.ElementType
import app.types.ViewTagType
import java.util.Locale

/**
 * Maps a view to an element type label by checking its lowercased class simple name for view tag
 * substrings and returning the matched type's value.
 */
fun View.getWidgetTypeFromView(): String =
    with(this::class.simpleName!!.lowercase(Locale.ROOT)) {
        when {
            // The first matching branch wins, so a name that contains several tags takes the
            // earliest one, and a name with no match gives OTHER.
            contains(ViewTagType.EDIT_TEXT.value) -> ElementType.TEXT
            // An image switcher holds no value; its name only contains the switch label.
            contains(ViewTagType.IMAGE_SWITCHER.value) -> ElementType.OTHER
            contains(ViewTagType.SWITCH_COMPAT.value) || contains(ViewTagType.SWITCH.value) -> ElementType.SWITCH
            contains(ViewTagType.CHECKBOX.value) -> ElementType.CHECKBOX
            contains(ViewTagType.RADIO_GROUP.value) -> ElementType.RADIO_GROUP
            contains(ViewTagType.RADIO_BUTTON.value) -> ElementType.RADIO_BUTTON
            contains(ViewTagType.SEEK_BAR.value) -> ElementType.SEEK_BAR
            contains(ViewTagType.DATE_PICKER.value) -> ElementType.DATE_PICKER
            contains(ViewTagType.SPINNER.value) -> ElementType.SPINNER
            contains(ViewTagType.PROGRESS_BAR.value) -> ElementType.PROGRESS_BAR
            else -> ElementType.OTHER
        }
    }.value
