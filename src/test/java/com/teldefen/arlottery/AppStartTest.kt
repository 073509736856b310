/*
 * Robolectric tests of the app's start. MainActivity's Flutter engine gets its plugins and
 * launches SplashScreenActivity. The splash method channel answers Dart calls, and the
 * ContentProviders started by AppHost make the application and the current activity available.
 * startSplash takes the intent that MainActivity started, checks that it targets the splash, and
 * builds the splash activity from that intent.
 */
package com.teldefen.arlottery

import android.app.Activity
import android.app.Application
import android.graphics.drawable.ColorDrawable
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import app.barcode.BarcodeReaderPlugin
import app.barcode.plugin.BarcodeScanPlugin
import app.decibel.flutter.DecibelPlugin
import dortatix.flutter.plugin.DortatixFlutterPlugin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    private fun startSplash(main: MainActivity): SplashScreenActivity {
        // nextStartedActivity takes the intent out of the shadow's queue, so each launch can be
        // read only once.
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(SplashScreenActivity::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(SplashScreenActivity::class.java, intent).setup().get()
    }

    @Test
    fun `J1 main activity registers the four plugins and starts the splash with its layout`() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = controller.get()
        val plugins = main.flutterEngine!!.plugins
        // has checks by class, and the simple name labels whichever plugin is missing.
        listOf(DecibelPlugin::class.java, DortatixFlutterPlugin::class.java, BarcodeReaderPlugin::class.java, BarcodeScanPlugin::class.java)
            .forEach { assertTrue(it.simpleName, plugins.has(it)) }
        // Attached to the activity too: the marketing plugin configured its SDK from BuildConfig.
        assertEquals(BuildConfig.DORTATIX_CREDENTIALS, q9.e_2.h().config.credentials)

        val splash = startSplash(main)
        val root = splash.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)
        // The splash's content root must use the splash_background color as a ColorDrawable.
        assertEquals(ContextCompat.getColor(splash, R.color.splash_background), (root.background as ColorDrawable).color)

        // Recreated (as on rotation), it has shown its splash already.
        controller.recreate()
        // After recreate the new MainActivity starts nothing, so the splash is not launched twice.
        assertNull(shadowOf(controller.get()).nextStartedActivity)
    }

    @Test
    fun `J2 splash channel answers and finish_splash finishes the splash`() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val splash = startSplash(main)
        val engine = main.flutterEngine!!

        // The answer is read right after dartInvoke, so the reply must arrive within the call.
        assertEquals("success" to "SplashInvokeSuccess", engine.dartInvoke("com.scientificgames", "invoke_splash").answer)
        assertFalse(splash.isFinishing)
        assertEquals("success" to "SplashFinishSuccess", engine.dartInvoke("com.scientificgames", "finish_splash").answer)
        // Idled so that any work posted by finish_splash runs before isFinishing is checked.
        ShadowLooper.idleMainLooper()
        assertTrue(splash.isFinishing)
        // A method the channel does not handle answers notImplemented.
        assertEquals("notImplemented" to null, engine.dartInvoke("com.scientificgames", "open_settings").answer)
    }

    @Test
    fun `J20 the providers make the application and the current activity known`() {
        AppHost.startProviders()
        // ActivityTracker is internal to the app module.
        val tracker = Class.forName("app.lifecycle.ActivityTracker").getMethod("getActivity")
        // getActivity is invoked with a null receiver, as a static method.
        val current = { tracker.invoke(null) as Activity? }

        assertSame(RuntimeEnvironment.getApplication() as Application, app.lifecycle.ApplicationHolder.getApplication())
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // After setup the tracker reports MainActivity, and later the splash once that is set up.
        assertSame(main, current())
        val splash = startSplash(main)
        assertSame(splash, current())
    }
}
