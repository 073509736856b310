package app.barcode

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory
import io.flutter.view.TextureRegistry

class BarcodeViewFactory(
		var activity: Activity,
		private val messenger: BinaryMessenger,
		private val addActivityResultListener: (PluginRegistry.ActivityResultListener) -> Any,
		private val textureRegistry: TextureRegistry
) :
		PlatformViewFactory(StandardMessageCodec.INSTANCE),
		PluginRegistry.RequestPermissionsResultListener
{
	// Only results carrying this code are handled. Any other code returns false so another
	// listener can take it.
	private val permissionRequestCode = 9796
	private var platformView: BarcodeScannerView? = null
	private var permissionPending = false

	/**
	 * Represents a request for camera permission.
	 *
	 * @return `true` if a new request has been sent.
	 * `false` if there is already a request in progress.
	 */
	fun requestCameraPermission(): Boolean
	{
		// The flag stays set until onRequestPermissionsResult answers a sent request, so while it
		// is set, further calls send no request. With the permission already granted it is cleared
		// at once.
		if (permissionPending) return false

		permissionPending = true

		if(ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
			ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.CAMERA), permissionRequestCode)
		else
		{
			permissionPending = false
			platformView?.start()
		}

		return true
	}

	override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray): Boolean
	{
		if(requestCode != permissionRequestCode)
			return false

		permissionPending = false

		// Only the first result is read, because exactly one permission is requested. An
		// interrupted request answers with no results, which counts as not granted.
		if(grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED)
		{
			platformView?.start()
			return true
		}

		return false
	}

	/**
	 * Creates a [PlatformView] instance for the specified [viewId] from the given [creationParams].
	 */
	override fun create(context: Context?, viewId: Int, creationParams: Any?): PlatformView
	{
		val params = creationParams as Map<String, Any>
		val channel = MethodChannel(messenger, "plugins.flutter.io/sg_barcodereader")

		// Only the most recently created view is kept, so start() reaches that view alone.
		platformView = BarcodeScannerView(context as Context, messenger, viewId, params, activity, channel, textureRegistry)

		// The view starts once camera permission is granted.
		requestCameraPermission()

		return platformView!!
	}
}
