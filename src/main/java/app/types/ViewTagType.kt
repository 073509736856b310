/*
 * View kinds, each paired with a lowercase tag string. TIME_PICKER_DIALOG's value is "timepicker",
 * with no dialog suffix.
 */
package app.types

enum class ViewTagType(val value: String) {
    EDIT_TEXT("edittext"),
    BUTTON("button"),
    CHECKBOX("checkbox"),
    SWITCH("switch"),
    SWITCH_COMPAT("switchcompat"),
    RADIO_GROUP("radiogroup"),
    RADIO_BUTTON("radiobutton"),
    DATE_PICKER("datepicker"),
    IMAGE_VIEW("imageview"),
    IMAGE_BUTTON("imagebutton"),
    IMAGE_SWITCHER("imageswitcher"),
    TIME_PICKER_DIALOG("timepicker"),
    /**
     * Holds the same string as DATE_PICKER, so the value alone does not tell the two apart.
     */
    DATE_PICKER_DIALOG("datepicker"),
    SEEK_BAR("seekbar"),
    SPINNER("spinner"),
    PROGRESS_BAR("progressbar")
}
