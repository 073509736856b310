/*
 * Holds one map setup and flattens it, including its private fields, into a plain string map.
 */
package app.mapconfig

internal class MapConfig(val mapType: MapType, private val mapName: String, val packageName: String, private val urlPrefix: String) {
    fun toMap(): Map<String, String> = mapOf(
        "mapType" to mapType.name,
        "mapName" to mapName,
        "packageName" to packageName,
        "urlPrefix" to urlPrefix
    )
}
