package orientation

import android.content.Context
import android.hardware.display.DisplayManager
import android.view.Display
import android.view.Surface
import app.types.GestureDirection

/**
 * Reads the default display's rotation and stores it in [orientationTypeDataSource]: the natural
 * orientation reads top to bottom, a quarter turn left to right, upside down bottom to top and
 * three quarters right to left.
 */
class DeviceOrientation(private val orientationTypeDataSource: OrientationTypeDataSource) {

    fun load(context: Context) {
        val display = (context.getSystemService(Context.DISPLAY_SERVICE) as? DisplayManager)
            ?.getDisplay(Display.DEFAULT_DISPLAY) ?: return
        orientationTypeDataSource.setOrientationType(
            when (display.rotation) {
                Surface.ROTATION_90 -> GestureDirection.HL2R
                Surface.ROTATION_180 -> GestureDirection.VB2T
                Surface.ROTATION_270 -> GestureDirection.HR2L
                else -> GestureDirection.VT2B
            }
        )
    }
}
