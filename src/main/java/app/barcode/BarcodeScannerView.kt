package app.barcode

import android.app.Activity
import android.content.Context
import android.hardware.Camera
import android.view.SurfaceView
import android.view.View
import android.widget.FrameLayout
import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.Result
import com.google.zxing.common.HybridBinarizer
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView
import io.flutter.view.TextureRegistry

/**
 * The barcode reader platform view. It shows the camera preview once [start] runs (after the
 * camera permission is granted), reads barcodes from the preview frames CameraController hands on,
 * and sends each one read on its channel as "onBarcodeDetected" (viewId, rawValue, format). Its
 * channel's "turnTorchOn" and "turnFlashOff" calls switch the camera light.
 */
class BarcodeScannerView(
		private val context: Context,
		messenger: BinaryMessenger,
		private val viewId: Int,
		params: Map<String, Any>,
		private val activity: Activity,
		private val channel: MethodChannel,
		textureRegistry: TextureRegistry
) : PlatformView, MethodChannel.MethodCallHandler
{
	private val container = FrameLayout(context)
	private var cameraController: CameraController? = null

	init
	{
		channel.setMethodCallHandler(this)
	}

	override fun getView(): View = container

	/** Starts the camera preview; the camera opens when the preview surface is created. */
	fun start()
	{
		if (cameraController != null) return

		val surfaceView = SurfaceView(context)
		cameraController = CameraController(activity, surfaceView) { bytes, camera -> onFrame(bytes, camera) }
		container.addView(surfaceView)
	}

	private fun onFrame(bytes: ByteArray, camera: Camera?)
	{
		val result = decodePreviewFrame(bytes, camera) ?: return
		channel.invokeMethod("onBarcodeDetected", mapOf("viewId" to viewId, "rawValue" to result.text, "format" to result.barcodeFormat.name))
	}

	override fun onMethodCall(call: MethodCall, result: MethodChannel.Result)
	{
		val controller = cameraController
		when (call.method)
		{
			"turnTorchOn", "turnFlashOff" ->
			{
				if (controller == null) return result.error("not_started", "The camera preview has not started", null)
				try
				{
					if (call.method == "turnTorchOn") controller.turnTorchOn() else controller.turnFlashOff()
					result.success(null)
				}
				catch (e: RuntimeException)
				{
					// Until the camera has opened, its parameters are not known.
					result.error("camera_unavailable", e.message, null)
				}
			}
			else -> result.notImplemented()
		}
	}

	override fun dispose()
	{
		channel.setMethodCallHandler(null)
		cameraController?.release()
		cameraController = null
		container.removeAllViews()
	}
}

/**
 * Reads a barcode from an NV21 preview frame of [camera]: its first width x height bytes are the
 * luminance plane. Null when the frame holds no readable barcode.
 */
internal fun decodePreviewFrame(bytes: ByteArray, camera: Camera?): Result?
{
	val size = camera?.parameters?.previewSize ?: return null
	if (size.width <= 0 || size.height <= 0 || bytes.size < size.width * size.height) return null

	val source = PlanarYUVLuminanceSource(bytes, size.width, size.height, 0, 0, size.width, size.height, false)
	return try
	{
		MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(source)))
	}
	catch (e: ReaderException)
	{
		null
	}
}
