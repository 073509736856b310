// Stand-in for Flutter's FlutterActivity (io.flutter.embedding.android): an Activity that creates
// its FlutterEngine in onCreate, attaches the engine to itself, shows a view container for platform
// views, and calls configureFlutterEngine(engine) (where apps register plugins and channels). It forwards activity results,
// permission answers and new intents to the engine's plugins, and detaches and destroys the engine
// in onDestroy.
package io.flutter.embedding.android

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.FrameLayout
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {
    var flutterEngine: FlutterEngine? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val engine = FlutterEngine(this)
        flutterEngine = engine
        val container = FrameLayout(this)
        setContentView(container)
        engine.attachPlatformViews(this, container)
        engine.activityControlSurface.attachToActivity(this)
        configureFlutterEngine(engine)
    }

    /** Configures the engine once it exists; the default adds nothing. */
    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        flutterEngine?.activityControlSurface?.onActivityResult(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        flutterEngine?.activityControlSurface?.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        flutterEngine?.activityControlSurface?.onNewIntent(intent)
    }

    override fun onDestroy() {
        flutterEngine?.destroy()
        flutterEngine = null
        super.onDestroy()
    }
}
