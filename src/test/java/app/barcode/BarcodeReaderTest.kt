/*
 * Drives the barcode reader platform view through the main activity's Flutter engine under
 * Robolectric. Views are created over the platform views channel, camera permission results are
 * fed to the activity, and the shadow camera's preview callback is given NV21 frames from qrFrame.
 * Helpers use peek to read private state: the engine's views map finds a view by id, and the
 * view's camera controller yields its Camera. A started view holds a preview SurfaceView, so
 * surfaceOf returning null is how the tests tell that a view has not started. setUp registers a
 * back camera and builds a new activity for each test.
 */
package app.barcode

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.hardware.Camera
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.ViewGroup
import android.widget.FrameLayout
import com.teldefen.arlottery.MainActivity
import com.teldefen.arlottery.dartInvoke
import com.teldefen.arlottery.dartListen
import com.teldefen.arlottery.standardBytes
import io.flutter.embedding.engine.FlutterEngine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamera

@RunWith(RobolectricTestRunner::class)
class BarcodeReaderTest {
    /**
     * This name is used to create views, as the channel for torch calls and as the channel
     * barcodes are listened on.
     */
    private val viewType = "plugins.flutter.io/sg_barcodereader"
    private lateinit var main: MainActivity
    private lateinit var engine: FlutterEngine

    @Before
    fun setUp() {
        // Registers camera 0 as back-facing before the activity is built, so a started view has a
        // camera to open.
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK })
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        engine = main.flutterEngine!!
    }

    /**
     * Sends the create message Dart would send, with empty creation params encoded by the standard
     * codec; success answers ("success", id).
     */
    private fun createView(id: Int) =
        engine.dartInvoke("flutter/platform_views", "create", mapOf("id" to id, "viewType" to viewType, "params" to standardBytes(mapOf<String, Any>())))

    /**
     * Answers the activity's pending request. The defaults are the code the view asks with and a
     * grant, and tests override one of them to show that a wrong code or a denial starts nothing.
     */
    private fun grant(code: Int = 9796, result: Int = PackageManager.PERMISSION_GRANTED) =
        main.onRequestPermissionsResult(code, arrayOf(Manifest.permission.CAMERA), intArrayOf(result))

    /**
     * The cast throws if no view was created with this id.
     */
    private fun view(id: Int) = (peek(engine.platformViewsController, "views") as Map<*, *>)[id] as BarcodeScannerView

    /**
     * Null while the view has not started, because its container is still empty.
     */
    private fun surfaceOf(id: Int) = (view(id).getView() as ViewGroup).let { if (it.childCount == 0) null else it.getChildAt(0) as SurfaceView }

    /** Does the device's part: the preview surface is created (with [width] x [height]), the camera opens. */
    private fun showSurface(id: Int, width: Int = 0, height: Int = 0): Camera {
        // Throws if the view has not started.
        val surface = surfaceOf(id)!!
        // This layout size is what the preview size is chosen from, as the last test checks with
        // 240x320.
        surface.layout(0, 0, width, height)
        val holder = shadowOf(surface).fakeSurfaceHolder
        // Loops over a copy of the holder's callbacks, so a callback that changes that list does
        // not break the loop.
        holder.callbacks.toList().forEach { it.surfaceCreated(holder as SurfaceHolder) }
        // The camera is read from the view only after surface creation, because that is when it
        // opens.
        return peek(view(id), "cameraController", "camera") as Camera
    }

    @Test
    fun `J23 the view asks for the camera, reads barcodes from the preview and switches the torch`() {
        // Records, in order, every event sent on the view type's channel.
        val barcodes = engine.dartListen(viewType)
        assertEquals("success" to 7, createView(7).answer)
        // A view created without camera permission asks for it with code 9796.
        assertEquals(9796, shadowOf(main).lastRequestedPermission.requestCode)
        grant()
        val camera = showSurface(7)
        assertTrue(shadowOf(camera).isPreviewing)

        // Five frames are sent because only every fifth frame is read, so this yields exactly one
        // detection.
        repeat(5) { shadowOf(camera).invokePreviewCallback(qrFrame("TICKET-0042", 640, 480)) }
        assertEquals(listOf("onBarcodeDetected" to mapOf("viewId" to 7, "rawValue" to "TICKET-0042", "format" to "QR_CODE")), barcodes)

        // Torch calls carry no view id and go to the view type's channel.
        assertEquals("success" to null, engine.dartInvoke(viewType, "turnTorchOn").answer)
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.parameters.flashMode)
        assertEquals("success" to null, engine.dartInvoke(viewType, "turnFlashOff").answer)
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.parameters.flashMode)

        // Disposing the view releases its camera.
        engine.dartInvoke("flutter/platform_views", "dispose", 7)
        assertTrue(shadowOf(camera).isReleased)
    }

    @Test
    fun `camera permission is asked once and only a grant with its own code starts the view`() {
        createView(1)
        val request = shadowOf(main).lastRequestedPermission
        createView(2)
        // Still pending: no second request.
        assertSame(request, shadowOf(main).lastRequestedPermission)
        // No view has started yet, so torch calls are answered with not_started.
        assertEquals("error" to "not_started", engine.dartInvoke(viewType, "turnTorchOn").answer)

        // A grant with a code other than 9796 is ignored.
        grant(code = 200)
        assertNull(surfaceOf(2))
        // A denial with the right code starts nothing either.
        grant(result = PackageManager.PERMISSION_DENIED)
        assertNull(surfaceOf(2))
        grant()
        // The newest view starts; the factory keeps only that one.
        assertFalse(surfaceOf(2) == null)
        // View 1 never starts, even after the grant.
        assertNull(surfaceOf(1))
    }

    @Test
    fun `an interrupted request is asked again and a granted camera starts every new view`() {
        createView(1)
        val request = shadowOf(main).lastRequestedPermission
        // Interrupted, the request is answered with no results: nothing starts, the next view asks again.
        main.onRequestPermissionsResult(9796, arrayOf(), intArrayOf())
        assertNull(surfaceOf(1))
        createView(2)
        // After the interrupted answer, the next view makes a new request.
        assertNotSame(request, shadowOf(main).lastRequestedPermission)

        grant()
        // Once the application holds the permission, new views start without another request.
        shadowOf(main.application).grantPermissions(Manifest.permission.CAMERA)
        createView(3)
        createView(4)
        assertTrue(surfaceOf(3) != null && surfaceOf(4) != null)
    }

    @Test
    fun `views made after a new activity attaches ask it for the camera and start on its grant`() {
        // A plain Activity, not MainActivity, so only the engine's activity control surface can
        // pass its permission result on.
        val next = Robolectric.buildActivity(Activity::class.java).setup().get()
        // As on rotation: the engine serves the new activity and shows its views there.
        engine.activityControlSurface.attachToActivity(next)
        engine.attachPlatformViews(next, FrameLayout(next))
        createView(5)
        // The request goes to the newly attached activity, not to the main one.
        assertEquals(9796, shadowOf(next).lastRequestedPermission.requestCode)
        // The grant is delivered through the engine instead of the activity.
        engine.activityControlSurface.onRequestPermissionsResult(9796, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertTrue(surfaceOf(5) != null)
    }

    @Test
    fun `only every fifth frame is read`() {
        val barcodes = engine.dartListen(viewType)
        shadowOf(main.application).grantPermissions(Manifest.permission.CAMERA)
        createView(3)
        val camera = showSurface(3)
        val frame = qrFrame("A-1", 640, 480)
        // Frames 1 to 4 are skipped, frame 5 is read, and frames 6 to 10 give one more detection
        // at frame 10.
        repeat(4) { shadowOf(camera).invokePreviewCallback(frame) }
        assertEquals(0, barcodes.size)
        shadowOf(camera).invokePreviewCallback(frame)
        assertEquals(1, barcodes.size)
        repeat(5) { shadowOf(camera).invokePreviewCallback(frame) }
        assertEquals(2, barcodes.size)
    }

    @Test
    fun `preview size is the camera size matching the surface exactly`() {
        shadowOf(main.application).grantPermissions(Manifest.permission.CAMERA)
        createView(4)
        // Surface 240 wide, 320 high: the camera's landscape 320x240 size matches exactly.
        val exact = showSurface(4, 240, 320).parameters.previewSize
        assertEquals(320 to 240, exact.width to exact.height)
    }
}
