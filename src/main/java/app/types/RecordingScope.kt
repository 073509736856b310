/*
 * Five recording scopes carrying no data beyond name and ordinal.
 */
package app.types

enum class RecordingScope {
    ALL,
    NONE,
    RECORD_SCREEN,
    TRACK_SCREEN,
    TRACK_FORM
}
