package app.mapconfig

/**
 * The map apps a [MapConfig] can describe. [MapConfig.toMap] writes a constant's name as it stands.
 */
internal enum class MapType {
    google,
    googleGo,
    waze,
    here,
    osmand,
}
