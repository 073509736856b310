/*
 * Checks that MapConfig.toMap writes all four fields, with the map type under its enum constant
 * name.
 */
package app.mapconfig

import org.junit.Assert.assertEquals
import org.junit.Test

class MapConfigTest {
    @Test
    fun toMapWritesEveryFieldWithTheMapTypeByConstantName() {
        val config = MapConfig(MapType.googleGo, "Maps Go", "com.example.maps.go", "mapsgo://")

        assertEquals(
            mapOf(
                "mapType" to "googleGo",
                "mapName" to "Maps Go",
                "packageName" to "com.example.maps.go",
                "urlPrefix" to "mapsgo://",
            ),
            config.toMap(),
        )
    }
}
