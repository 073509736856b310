// Stand-in for the camera-preview library's preview view (minified mh.a_2, as the app calls it): a
// SurfaceView showing a camera's preview. setupCameraPreview(holder) takes the camera; the preview
// starts once the surface exists (then applies the auto-focus state through setAutoFocus) and stops with
// stopCameraPreview() or when the surface goes. setAutoFocus(state) switches auto focus: on starts
// a focus run and starts another after each finished one, off cancels it.
package mh

import android.content.Context
import android.hardware.Camera
import android.view.SurfaceHolder
import android.view.SurfaceView
import lh.e_2

open class a_2(context: Context) : SurfaceView(context), SurfaceHolder.Callback {
    private var cameraConfig: e_2? = null
    private var surfaceReady = false

    private var previewing = false

    /** The auto-focus state last applied. */
    var autoFocus = true
        private set

    private val focusCallback = Camera.AutoFocusCallback { _, _ ->
        // Focus again after each run while the preview goes on.
        if (previewing && autoFocus) focus()
    }

    init {
        holder.addCallback(this)
    }

    open fun setupCameraPreview(cameraConfig: e_2?) {
        this.cameraConfig = cameraConfig
        if (cameraConfig?.a != null && surfaceReady) startCameraPreview()
    }

    open fun setAutoFocus(state: Boolean) {
        autoFocus = state
        if (!previewing) return
        if (state) focus() else cameraConfig?.a?.cancelAutoFocus()
    }

    fun stopCameraPreview() {
        val camera = cameraConfig?.a
        if (camera != null && previewing) {
            camera.cancelAutoFocus()
            camera.stopPreview()
        }
        previewing = false
    }

    private fun startCameraPreview() {
        val camera = cameraConfig?.a ?: return
        camera.setPreviewDisplay(holder)
        camera.startPreview()
        previewing = true
        // Applied through setAutoFocus, so a subclass's rule decides.
        setAutoFocus(autoFocus)
    }

    private fun focus() {
        try {
            cameraConfig?.a?.autoFocus(focusCallback)
        } catch (e: RuntimeException) {
            // A camera that cannot focus now keeps its preview.
        }
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        surfaceReady = true
        if (cameraConfig?.a != null) startCameraPreview()
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        surfaceReady = false
        stopCameraPreview()
    }
}
