package config

import orientation.OrientationTypeDataSource

/**
 * Settings a screen is registered with, read when asked so they follow the device.
 */
class Config(private val orientationTypeDataSource: OrientationTypeDataSource) {

    val screenSettings: ScreenSettings
        get() = ScreenSettings(orientation = orientationTypeDataSource.getOrientationType().value)

    /**
     * @param orientation the direction code (GestureDirection.value) of the device orientation.
     */
    data class ScreenSettings(val orientation: String)
}
