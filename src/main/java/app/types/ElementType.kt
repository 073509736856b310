/*
 * UI element kinds, each carrying a lowercase string with no separators, such as "radiogroup" for
 * RADIO_GROUP.
 */
package app.types

enum class ElementType(val value: String) {
    TEXT("text"),
    BUTTON("button"),
    CHECKBOX("checkbox"),
    SWITCH("switch"),
    RADIO_GROUP("radiogroup"),
    RADIO_BUTTON("radiobutton"),
    DATE_PICKER("datepicker"),
    IMAGE_BUTTON("imagebutton"),
    SEEK_BAR("seekbar"),
    SPINNER("spinner"),
    PROGRESS_BAR("progressbar"),
    OTHER("other")
}
