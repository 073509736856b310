package app.barcode.plugin

import android.content.Context
import android.hardware.Camera
import lh.e_2
import mh.a_2

class AutoFocusCameraPreview(context: Context) : a_2(context) {

    // Ensures that setAutoFocus will do nothing if the current phone does not support autofocus
    private var supportsAutoFocus: Boolean = false

    // Set when applying continuous-picture focus failed; passed on to setAutoFocus as the fallback
    private var autoFocusFailed: Boolean = false

    /**
     * Applies auto focus only when supported, using the fallback flag instead of the requested state.
     */
    override fun setAutoFocus(state: Boolean) {
        // Check to see if camera supports auto focus
        if (supportsAutoFocus) {
            // Autofocus is applied only when autoFocusFailed is true, because that flag is passed
            // instead of state.
            super.setAutoFocus(autoFocusFailed)
        }
    }

    override fun setupCameraPreview(cameraConfig: e_2?) {
        if (cameraConfig != null) {
                if (cameraConfig.a != null) {
                    val parameters = cameraConfig.a!!.parameters
                    if (parameters != null) {
                        try {
                            // Get camera supported params if we don't have auto focus, we don't do anything
                            supportsAutoFocus =
                                parameters.supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)
                            // Switch to continuous focus
                            parameters.focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE
                            // The parameters must be written back for the focus mode to take
                            // effect.
                            cameraConfig.a!!.parameters = parameters
                        } catch (e: Exception) {
                            // Do not crash but fallback on asynchronous auto focus
                            autoFocusFailed = true
                        }
                    }
                }
        }
        // Always runs, even when the config is null or setting the focus mode failed.
        super.setupCameraPreview(cameraConfig)
    }
}
