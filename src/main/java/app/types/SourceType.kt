/*
 * Source kinds, each paired with a lowercase string value.
 */
package app.types

enum class SourceType(val value: String) {
    ACTIVITY("activity"),
    FLUTTER("flutter"),
    FRAGMENT("fragment"),
    UNDEFINED("undefined")
}
