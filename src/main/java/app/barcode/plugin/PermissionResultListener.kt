/*
 * Reports the camera permission outcome to a Flutter method-channel result as the string
 * PERMISSION_GRANTED or PERMISSION_NOT_GRANTED.
 */
package app.barcode.plugin

import android.content.pm.PackageManager
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry

internal class PermissionResultListener(private val callback: MethodChannel.Result?) :
    PluginRegistry.RequestPermissionsResultListener {

    private fun hasAllGranted(grantResults: IntArray?): Boolean {
        if (grantResults == null) {
            return false
        }
        // An empty array counts as not granted, because all would return true for it.
        return if (grantResults.isEmpty()) {
            false
        } else grantResults.all { it == PackageManager.PERMISSION_GRANTED }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ): Boolean {
        // Returning false leaves other request codes to other listeners, and true marks this one
        // as handled.
        if (requestCode != ScannerHandler.REQUEST_CAMERA_PERMISSION) return false
        val res =
            if (hasAllGranted(grantResults)) "PERMISSION_GRANTED" else "PERMISSION_NOT_GRANTED"
        callback?.success(res)
        return true
    }
}
