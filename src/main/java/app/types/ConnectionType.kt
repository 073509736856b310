/*
 * Network connection kinds, each paired with a string value; NONE's is "not connected".
 */
package app.types

enum class ConnectionType(val value: String) {
    NONE("not connected"),
    WIFI("wifi"),
    MOBILE("mobile"),
    ETHERNET("ethernet"),
    BLUETOOTH("bluetooth")
}
