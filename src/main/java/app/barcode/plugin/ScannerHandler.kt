/*
 * Keeps at most one camera permission request and at most one scan pending, each with the
 * MethodChannel result it must answer. A scan opens the first back-facing camera, records a Scan,
 * lays the preview over the activity and installs a frame callback. The first decoded frame, or
 * losing the activity, leads to finishScan, which tears everything down and answers. The
 * permission answer arrives later through onRequestPermissionsResult, which passes it to the
 * stored listener. setActivity must be called before any request, because both requests fail with
 * no_activity while the activity is null.
 */
package app.barcode.plugin

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.Camera
import android.view.ViewGroup
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import app.barcode.decodePreviewFrame
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry
import lh.e_2

/**
 * Runs the scan plugin's requests in the attached activity: a camera permission request (answered
 * through [PermissionResultListener], request 200) and a scan, which shows an
 * [AutoFocusCameraPreview] over the activity and answers with the first barcode read from the
 * preview frames ({type: "Barcode", rawContent, format}), or {type: "Cancelled"} when the activity
 * goes away first.
 */
class ScannerHandler(private val context: Context) :
    PluginRegistry.ActivityResultListener, PluginRegistry.RequestPermissionsResultListener {

    private var activity: Activity? = null
    private var permissionListener: PermissionResultListener? = null
    /**
     * Non-null exactly while a scan runs; scan() refuses a second scan while it is set.
     */
    private var scan: Scan? = null

    private class Scan(val result: MethodChannel.Result, val camera: Camera, val preview: AutoFocusCameraPreview)

    fun setActivity(activity: Activity?) {
        /**
         * Losing the activity answers a running scan with Cancelled before the reference is
         * dropped; a new non-null activity leaves a running scan alone.
         */
        if (activity == null) finishScan(mapOf("type" to "Cancelled"))
        this.activity = activity
    }

    fun requestCameraPermission(result: MethodChannel.Result) {
        val activity = activity ?: return result.error("no_activity", "The camera permission needs an activity", null)
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            result.success("PERMISSION_GRANTED")
            return
        }
        // Stored until the permission callback comes back; a second request made before then
        // replaces it.
        permissionListener = PermissionResultListener(result)
        ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.CAMERA), REQUEST_CAMERA_PERMISSION)
    }

    fun scan(result: MethodChannel.Result) {
        val activity = activity ?: return result.error("no_activity", "The scanner needs an activity", null)
        if (scan != null) return result.error("already_active", "A scan is already running", null)
        val cameraId = backCameraId() ?: return result.error("no_camera", "No back camera", null)
        val camera = try {
            Camera.open(cameraId)
        } catch (e: RuntimeException) {
            return result.error("camera_error", e.message, null)
        }
        val preview = AutoFocusCameraPreview(activity)
        // Recorded before the callback is installed, so a frame that decodes at once already finds
        // a scan to finish.
        scan = Scan(result, camera, preview)
        activity.addContentView(preview, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        camera.setPreviewCallback { bytes, frameCamera ->
            val barcode = bytes?.let { decodePreviewFrame(it, frameCamera) }
            if (barcode != null)
                finishScan(mapOf("type" to "Barcode", "rawContent" to barcode.text, "format" to barcode.barcodeFormat.name))
        }
        preview.setupCameraPreview(e_2(camera))
    }

    private fun finishScan(answer: Map<String, Any>) {
        val current = scan ?: return
        // Cleared first, so later frames or a second call stop at the line above and the result is
        // answered only once.
        scan = null
        current.preview.stopCameraPreview()
        current.camera.setPreviewCallback(null)
        current.camera.release()
        (current.preview.parent as? ViewGroup)?.removeView(current.preview)
        current.result.success(answer)
    }

    private fun backCameraId(): Int? {
        val info = Camera.CameraInfo()
        return (0 until Camera.getNumberOfCameras()).firstOrNull {
            // Reuses one CameraInfo for every camera. With camera 0 facing front and camera 1
            // facing back the answer is 1; it is null when no camera faces back.
            Camera.getCameraInfo(it, info)
            info.facing == Camera.CameraInfo.CAMERA_FACING_BACK
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray): Boolean {
        val listener = permissionListener ?: return false
        val handled = listener.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Kept when the listener does not handle the code, so an unrelated request leaves this one
        // pending.
        if (handled) permissionListener = null
        return handled
    }

    // The scan runs inside the attached activity, so no activity result belongs to it: results
    // are left to other listeners.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean = false

    companion object {
        internal const val REQUEST_CAMERA_PERMISSION = 200
    }
}
