package app.ui

import app.config.CustomerConsent
import app.types.RecordingScope

/**
 * Checks if the list contains an enabled [RecordingScope.TRACK_FORM]
 */
fun List<CustomerConsent>.hasTrackForm(): Boolean {
    // Only the first two components of each entry are read, as scope and enabled. A disabled entry
    // does not hide a later enabled one. An empty list gives false.
    return this.firstOrNull { (type, enabled) ->
        type == RecordingScope.TRACK_FORM && enabled
    } != null
}

/**
 * Checks if the list contains an enabled [RecordingScope.RECORD_SCREEN]
 */
fun List<CustomerConsent>.hasRecordScreen(): Boolean {
    return this.firstOrNull { (type, enabled) ->
        type == RecordingScope.RECORD_SCREEN && enabled
    } != null
}

/**
 * Checks if screen tracking applies: the list contains an enabled
 * [RecordingScope.RECORD_SCREEN], [RecordingScope.TRACK_FORM] or [RecordingScope.TRACK_SCREEN]
 */
fun List<CustomerConsent>.hasTrackScreen(): Boolean {
    // An enabled RECORD_SCREEN or TRACK_FORM alone is enough to return true.
    return hasRecordScreen() || hasTrackForm() || this.firstOrNull { (type, enabled) ->
        type == RecordingScope.TRACK_SCREEN && enabled
    } != null
}
