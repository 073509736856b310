/*
 * Event kinds, each paired with the string that stands for it. The strings mix styles: full words,
 * camelCase, hyphenated names and short codes such as "tB". A value can't be derived from the
 * constant's name, so read it from value.
 */
package app.types

enum class EventType(val value: String) {
    GOAL("goal"),
    APPLICATION_ERROR("applicationError"),
    DIMENSION("dimension"),
    APP_MISC("aM"),
    CONNECTION_TYPE("cT"),
    CRASH("crash"),
    FORM_ELEMENT("form-element"),
    FORM_META("form-meta"),
    FORM_VIEW("form-view"),
    FIELD_VIEW("field-view"),
    FORM_VIEW_ERROR("form-view-error"),
    FIELD_VIEW_ERROR("field-view-error"),
    HTTP_ERROR("httperror"),
    INTERNAL_HTTP_ERROR("internal-httperror"),
    TOUCH_END("tE"),
    TOUCH_MOVE("tM"),
    TOUCH_BEGIN("tB"),
    TOUCH_NOT_STARTED("NotStarted"),
    SAMPLING_STATUS("samplingStatus"),
    SCREEN_END("aE"),
    SCREEN_START("screen"),
    PERFORMANCE("performance"),
    SCROLL_ATTENTION("scroll")
}
