/*
 * Platforms, each with a lowercase string value; NONE's is "none".
 */
package app.types

enum class Platform(val value: String) {
    NONE("none"),
    ANDROID("android"),
    FLUTTER("flutter"),
}
