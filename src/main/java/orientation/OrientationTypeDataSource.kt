package orientation

import app.types.GestureDirection

/**
 * Holds the device orientation last read by [DeviceOrientation], as the direction code screens
 * are registered with. Portrait (VT2B) until a reading arrives.
 */
class OrientationTypeDataSource {
    @Volatile
    private var orientationType: GestureDirection = GestureDirection.VT2B

    fun getOrientationType(): GestureDirection = orientationType

    fun setOrientationType(orientationType: GestureDirection) {
        this.orientationType = orientationType
    }
}
