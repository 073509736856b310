/*
 * Shows a live camera preview on a SurfaceView using the legacy android.hardware.Camera API and
 * passes preview frames to a handler. The surface callbacks registered in init run the lifecycle:
 * when the surface is created, the camera is opened if none is held, then configured and
 * previewed; when it is destroyed, the camera is released. Each frame arrives in onPreviewFrame,
 * which hands every fifth one to frameHandler. The flash methods write to the parameters saved by
 * configureParameters, so a camera must have been opened before they are called.
 */
package app.barcode

import android.app.Activity
import android.graphics.ImageFormat
import android.hardware.Camera
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import kotlin.math.abs

class CameraController(
		private val activity: Activity,
		private val surfaceView: SurfaceView,
		private val frameHandler: (bytes: ByteArray, camera: Camera?) -> Any) :
		Camera.PreviewCallback
{
	private val surfaceHolder: SurfaceHolder = surfaceView.holder
	private var camera: Camera? = null
	private lateinit var cameraParameters: Camera.Parameters
	private var frameCounter = 0
	private var cameraId = 0
	private var displayOrientation = 0
	// Half of the surface size from the last surfaceChanged; configureParameters uses these to
	// choose the picture size.
	private var surfaceHalfWidth = 0
	private var surfaceHalfHeight = 0

	init
	{
		addSurfaceCallback()
	}

	// Returns an exact size match, otherwise the size whose width/height ratio is closest to
	// width/height. For example, with a target of 1920x1080 (ratio 1.778), 1280x720 (1.778) beats
	// 640x480 (1.333). Because diff starts at the target ratio, a size is chosen only if its ratio
	// differs by less than that amount. If none qualifies, the result is null.
	private fun findBestSize(height: Int, width: Int, sizes: List<Camera.Size>): Camera.Size?
	{
		val ratio = width.toDouble() / height

		for (size in sizes) size.width

		var best: Camera.Size? = null
		var diff = ratio

		// An exact match wins, otherwise the size with the closest aspect ratio
		for(size in sizes)
		{
			if (size.width == width && size.height == height)
			{
				best = size
				break
			}

			val newRatio = size.width.toDouble() / size.height

			if (abs(newRatio - ratio) < diff)
			{
				best = size
				diff = abs(newRatio - ratio)
			}
		}

		return best
	}

	private fun addSurfaceCallback()
	{
		val holderCallback: SurfaceHolder.Callback = object : SurfaceHolder.Callback
		{
			override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int)
			{
				surfaceHalfWidth = width / 2
				surfaceHalfHeight = height / 2
			}

			override fun surfaceCreated(holder: SurfaceHolder)
			{
				// A camera that is still held is reused, and only the preview restarts.
				if(camera == null) tryOpenCamera(getCameraId())
				startPreview()
			}

			override fun surfaceDestroyed(holder: SurfaceHolder) { release() }
		}

		surfaceHolder.addCallback(holderCallback)
	}

	private fun configureParameters(camera: Camera)
	{
		try
		{
			cameraParameters = camera.parameters

			cameraParameters.previewFormat = ImageFormat.NV21

			val previewSize = findBestSize(surfaceView.width, surfaceView.height, cameraParameters.supportedPreviewSizes)

			if (previewSize != null)
			{
				cameraParameters.setPreviewSize(previewSize.width, previewSize.height)
			}

			val pictureSize = findBestSize(surfaceHalfWidth, surfaceHalfHeight, cameraParameters.supportedPictureSizes)

			if (pictureSize != null)
			{
				cameraParameters.setPictureSize(pictureSize.width, pictureSize.height)
			}

			// A mode the camera lacks would make it refuse the whole parameter set.
			if (cameraParameters.supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO))
				cameraParameters.focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO
			camera.parameters = cameraParameters
		}

		catch(e: Exception) { e.printStackTrace() }
	}

	// Returns false if no camera reports the given facing, or if opening or configuring throws.
	private fun tryOpenCamera(cameraFacing: Int): Boolean
	{
		val open = hasCameraFacing(cameraFacing)
		if(open)
		{
			try
			{
				camera = Camera.open(cameraFacing)
				configureParameters(camera!!)
				camera?.setPreviewCallback(this)
			}

			catch (e: Exception)
			{
				e.printStackTrace()
				return false
			}
		}
		return open
	}

	private fun setCameraDisplayOrientation(activity: Activity)
	{
		val info = Camera.CameraInfo()

		Camera.getCameraInfo(cameraId, info)

		// The orientation is recomputed on every startPreview, so the current display rotation is
		// used.
		val rotation = activity.windowManager.defaultDisplay.rotation
		var degrees = 0

		when (rotation)
		{
			Surface.ROTATION_0 -> degrees = 0
			Surface.ROTATION_90 -> degrees = 90
			Surface.ROTATION_180 -> degrees = 180
			Surface.ROTATION_270 -> degrees = 270
		}
		var result: Int
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
		{
			result = (info.orientation + degrees) % 360
			// The front camera is mirrored, so the angle is reversed. For example, sensor 270 at
			// rotation 0 gives 270, then 90.
			result = (360 - result) % 360
		}
		else
		{
			// Back camera, for example sensor 90 at rotation 90: (90 - 90 + 360) % 360 = 0.
			result = (info.orientation - degrees + 360) % 360
		}

		displayOrientation = result
		camera?.setDisplayOrientation(displayOrientation)
	}

	private fun hasCameraFacing(facing: Int): Boolean
	{
		val cameraInfo = Camera.CameraInfo()
		val numCameras = Camera.getNumberOfCameras()

		for (i in 0 until numCameras)
		{
			Camera.getCameraInfo(i, cameraInfo)
			if (cameraInfo.facing == facing) return true
		}
		return false
	}

	fun turnFlashOff()
	{
		cameraParameters.flashMode = Camera.Parameters.FLASH_MODE_OFF
		camera?.parameters = cameraParameters
	}

	fun turnTorchOn()
	{
		cameraParameters.flashMode = Camera.Parameters.FLASH_MODE_TORCH
		camera?.parameters = cameraParameters
	}

	fun getCameraId() = cameraId

	fun release()
	{
		if (camera != null)
		{
			camera!!.stopPreview()
			// The callback is cleared before release, so no frame arrives for a released camera.
			// Setting camera to null lets the next surfaceCreated open it again.
			camera!!.setPreviewCallback(null)
			camera!!.release()
			camera = null
		}
	}

	fun startPreview()
	{
		if(camera == null) return

		// The display surface must be attached before startPreview, or no preview is shown.
		camera!!.setPreviewDisplay(surfaceHolder)
		setCameraDisplayOrientation(activity)
		camera!!.startPreview()
	}

	fun stopPreview()
	{
		camera?.stopPreview()
	}

	override fun onPreviewFrame(bytes: ByteArray?, camera: Camera?)
	{
		// Only every fifth frame is handed on
		if (++frameCounter >= 5)
		{
			frameCounter = 0
			frameHandler(bytes!!, camera)
		}
	}
}
