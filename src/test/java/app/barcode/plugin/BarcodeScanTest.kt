/*
 * Tests the barcode scan plugin's method channel through the main activity's Flutter engine.
 * requestCameraPermission asks with code 200 and answers only after the activity receives a result
 * with that code. scan adds an AutoFocusCameraPreview to the activity's content view, and the test
 * reaches its camera through peek into the plugin's private scan handler. The answers returned by
 * dartInvoke stay null until the plugin replies, which lets a test check that a reply waits for
 * the right event. One QR frame completes a scan, which releases the camera and removes the
 * preview.
 */
package app.barcode.plugin

import android.Manifest
import android.content.pm.PackageManager
import android.hardware.Camera
import android.view.SurfaceHolder
import android.view.ViewGroup
import app.barcode.peek
import app.barcode.qrFrame
import com.teldefen.arlottery.MainActivity
import com.teldefen.arlottery.dartInvoke
import io.flutter.embedding.engine.FlutterEngine
import lh.e_2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamera

@RunWith(RobolectricTestRunner::class)
class BarcodeScanTest {
    /**
     * Both permission and scan calls are made on this channel.
     */
    private val channel = "de.mintware.barcode_scan"
    private lateinit var main: MainActivity
    private lateinit var engine: FlutterEngine

    @Before
    fun setUp() {
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK })
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        engine = main.flutterEngine!!
    }

    /**
     * Pairs every result with the camera permission, so a test can pass any number of results,
     * including none.
     */
    private fun answerPermission(code: Int, vararg results: Int) =
        main.onRequestPermissionsResult(code, Array(results.size) { Manifest.permission.CAMERA }, results)

    /**
     * Looks only at direct children of root and gives null when there are none or more than one.
     */
    private fun previewOf(root: ViewGroup) =
        (0 until root.childCount).map { root.getChildAt(it) }.filterIsInstance<AutoFocusCameraPreview>().singleOrNull()

    /**
     * Runs the surfaceCreated callbacks of the preview's shadow holder; the tests check the
     * camera's state only after this.
     */
    private fun createSurface(preview: AutoFocusCameraPreview) {
        val holder = shadowOf(preview).fakeSurfaceHolder
        holder.callbacks.toList().forEach { it.surfaceCreated(holder as SurfaceHolder) }
    }

    @Test
    fun `J24 camera permission and scan answer on the channel`() {
        val permission = engine.dartInvoke(channel, "requestCameraPermission")
        assertEquals(200, shadowOf(main).lastRequestedPermission.requestCode)
        // No reply until the activity receives a permission result.
        assertNull(permission.answer)
        answerPermission(200, PackageManager.PERMISSION_GRANTED)
        assertEquals("success" to "PERMISSION_GRANTED", permission.answer)

        val scan = engine.dartInvoke(channel, "scan")
        // The scan preview is added directly under the activity's content view.
        val content = main.findViewById<ViewGroup>(android.R.id.content)!!
        val preview = previewOf(content)!!
        createSurface(preview)
        // Follows the private fields from the plugin through scanHandler and scan to the Camera in
        // use.
        val camera = peek(engine.plugins.get(BarcodeScanPlugin::class.java)!!, "scanHandler", "scan", "camera") as Camera
        assertTrue(shadowOf(camera).isPreviewing)
        shadowOf(camera).invokePreviewCallback(qrFrame("SCAN-7", 640, 480))

        // The scan answer holds the type, the decoded text and the format name.
        assertEquals("success" to mapOf("type" to "Barcode", "rawContent" to "SCAN-7", "format" to "QR_CODE"), scan.answer)
        assertTrue(shadowOf(camera).isReleased)
        assertNull(previewOf(content))
    }

    @Test
    fun `permission answers follow the request code and every result`() {
        val denied = engine.dartInvoke(channel, "requestCameraPermission")
        // 9796 is not this plugin's request code, so the call stays unanswered.
        answerPermission(9796, PackageManager.PERMISSION_GRANTED)
        assertNull(denied.answer)
        // One denial among the results is enough for PERMISSION_NOT_GRANTED.
        answerPermission(200, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED)
        assertEquals("success" to "PERMISSION_NOT_GRANTED", denied.answer)

        val empty = engine.dartInvoke(channel, "requestCameraPermission")
        // An empty result list also counts as not granted.
        answerPermission(200)
        assertEquals("success" to "PERMISSION_NOT_GRANTED", empty.answer)

        shadowOf(main.application).grantPermissions(Manifest.permission.CAMERA)
        // If the app already holds the permission, the call is answered at once.
        assertEquals("success" to "PERMISSION_GRANTED", engine.dartInvoke(channel, "requestCameraPermission").answer)
    }

    @Test
    fun `a scan is cancelled when the activity goes and refused without one`() {
        val scan = engine.dartInvoke(channel, "scan")
        // A second scan while one is pending is refused with already_active.
        assertEquals("error" to "already_active", engine.dartInvoke(channel, "scan").answer)
        engine.activityControlSurface.detachFromActivity()
        assertEquals("success" to mapOf("type" to "Cancelled"), scan.answer)
        // With no activity attached, a scan is refused with no_activity.
        assertEquals("error" to "no_activity", engine.dartInvoke(channel, "scan").answer)
    }

    @Test
    fun `auto focus preview switches to continuous focus and applies the fallback flag`() {
        // Opens shadow camera 0 directly, without the plugin.
        val camera = Camera.open(0)
        val preview = AutoFocusCameraPreview(main)
        preview.setupCameraPreview(e_2(camera))
        createSurface(preview)
        // Surface creation switches the camera to continuous picture focus.
        assertEquals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE, camera.parameters.focusMode)
        // Auto focus is supported and continuous focus was set, so false is applied whatever is asked.
        preview.setAutoFocus(true)
        assertFalse(preview.autoFocus)

        val fixed = Camera.open(0)
        // Limits this camera to fixed focus, so it has no auto focus support.
        shadowOf(fixed.parameters).setSupportedFocusModes(Camera.Parameters.FOCUS_MODE_FIXED)
        val fixedPreview = AutoFocusCameraPreview(main)
        fixedPreview.setupCameraPreview(e_2(fixed))
        createSurface(fixedPreview)
        fixedPreview.setAutoFocus(false)
        // Without auto focus support nothing is applied.
        assertTrue(fixedPreview.autoFocus)
    }
}
