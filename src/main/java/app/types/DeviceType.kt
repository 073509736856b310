/*
 * Two device form factors, each mapped to a lowercase string value.
 */
package app.types

enum class DeviceType(val value: String) {
    PHONE("phone"),
    TABLET("tablet"),
}
