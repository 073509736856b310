/*
 * Drives DortatixFlutterPlugin through the method channels of MainActivity's Flutter engine.
 * dartInvoke returns an answer pair made of the result kind and its value. The first test checks
 * that attaching configures the SDK with the app's BuildConfig credentials. It also checks that
 * each channel method changes the SDK's user state or event list. The other tests cover the
 * deep-link channel, onNewIntent, and attach failures when an activity's package has no usable
 * BuildConfig.
 */
package dortatix.flutter.plugin

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.teldefen.arlottery.BuildConfig
import com.teldefen.arlottery.MainActivity
import com.teldefen.arlottery.dartInvoke
import io.flutter.embedding.engine.FlutterEngine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Points its package name at a package whose BuildConfig has only the mobile credentials, so
 * attaching is expected to fail with NoSuchFieldException.
 */
class NoCredentialsActivity : Activity() {
    override fun getPackageName() = "dortatix.flutter.plugin.nocredentials"
}

/**
 * Points its package name at a package with no BuildConfig class, so attaching is expected to fail
 * with ClassNotFoundException.
 */
class UnknownPackageActivity : Activity() {
    override fun getPackageName() = "dortatix.flutter.plugin.unknown"
}

@RunWith(RobolectricTestRunner::class)
class DortatixPluginTest {
    private val channel = "dortatix_flutter"

    /**
     * setup takes MainActivity through create, start and resume, so the plugin is attached before
     * any call.
     */
    private fun startEngine(): FlutterEngine = Robolectric.buildActivity(MainActivity::class.java).setup().get().flutterEngine!!

    @Test
    fun `J22 attach configures the marketing SDK and each channel method reaches it`() {
        val engine = startEngine()
        val sdk = q9.e_2.h()
        assertEquals(BuildConfig.DORTATIX_CREDENTIALS to BuildConfig.DORTATIX_MOBILE_CREDENTIALS, sdk.config.credentials to sdk.config.mobileCredentials)
        assertTrue(sdk.started)

        // A call that succeeds with no result.
        val ok = "success" to null
        assertEquals(ok, engine.dartInvoke(channel, "setUserId", "player-17").answer)
        assertEquals(ok, engine.dartInvoke(channel, "setUserEmail", "p17@example.com").answer)
        assertEquals("player-17" to "p17@example.com", sdk.userId to sdk.email)
        // setRegisteredUser with only a userId is expected to leave the email null and set
        // registered to true.
        assertEquals(ok, engine.dartInvoke(channel, "setRegisteredUser", mapOf("userId" to "player-18")).answer)
        assertEquals(Triple("player-18", null, true), Triple(sdk.userId, sdk.email, sdk.registered))

        // A screen visit is recorded with a single attribute, category, whose value is null.
        assertEquals(ok, engine.dartInvoke(channel, "reportScreenVisit", mapOf("screenTitle" to "Results")).answer)
        val parameters = mapOf("game" to "pick3", "stake" to 2.5)
        assertEquals(ok, engine.dartInvoke(channel, "reportCustomEvent", mapOf("name" to "ticket_bought", "parameters" to parameters)).answer)
        // No arguments: no event, still a success.
        assertEquals(ok, engine.dartInvoke(channel, "reportCustomEvent").answer)
        assertEquals(
            listOf(
                Triple("screen_visit", "Results", mapOf("category" to null)),
                Triple("custom_event", "ticket_bought", parameters)
            ),
            sdk.events.map { Triple(it.kind, it.name, it.attributes) }
        )
        // Both events carry the user id in effect at the time they were reported, which is
        // player-18.
        assertEquals(listOf("player-18", "player-18"), sdk.events.map { it.userId })

        // A wrong argument type fails the call; an unknown method is not implemented.
        assertEquals("error", engine.dartInvoke(channel, "setUserId", 17).answer!!.first)
        assertEquals("notImplemented" to null, engine.dartInvoke(channel, "logout").answer)
    }

    @Test
    fun `deep links take a listener and new intents are handled by their data`() {
        val engine = startEngine()
        assertEquals("success" to null, engine.dartInvoke("dortatix_flutter_deeplink", "listen").answer)
        assertEquals("success" to null, engine.dartInvoke("dortatix_flutter_deeplink", "cancel").answer)

        val plugin = engine.plugins.get(DortatixFlutterPlugin::class.java) as DortatixFlutterPlugin
        // A VIEW intent with a data URI is handled. A MAIN intent without data is not.
        assertTrue(plugin.onNewIntent(Intent(Intent.ACTION_VIEW, Uri.parse("arlottery://results/42"))))
        assertFalse(plugin.onNewIntent(Intent(Intent.ACTION_MAIN)))
    }

    @Test
    fun `attach fails without the BuildConfig credentials`() {
        for ((activityClass, failure) in listOf(
            NoCredentialsActivity::class.java to NoSuchFieldException::class.java,
            UnknownPackageActivity::class.java to ClassNotFoundException::class.java
        )) {
            // A bare engine with the plugin added by hand, so the failure comes only from the
            // activity's package name.
            val engine = FlutterEngine(RuntimeEnvironment.getApplication())
            engine.plugins.add(DortatixFlutterPlugin())
            val activity = Robolectric.buildActivity(activityClass).get()
            assertThrows(failure) { engine.activityControlSurface.attachToActivity(activity) }
        }
    }
}
