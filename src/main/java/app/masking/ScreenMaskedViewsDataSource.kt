package app.masking

import android.view.View
import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap

/**
 * Views kept per screen name. Views are held weakly so a finished activity is not kept alive;
 * views already collected are left out of the answers.
 */
internal class ScreenViews {
    private val viewsByScreen = ConcurrentHashMap<String, List<WeakReference<View>>>()

    fun add(screenName: String, view: View) {
        viewsByScreen.compute(screenName) { _, views ->
            views.orEmpty().filter { it.get() != null && it.get() !== view } + WeakReference(view)
        }
    }

    fun get(screenName: String): List<View> = viewsByScreen[screenName].orEmpty().mapNotNull { it.get() }

    fun remove(screenName: String) {
        viewsByScreen.remove(screenName)
    }
}

/**
 * Views the app asks to mask on a screen (by screen name); FeatureMasker paints over them in
 * every screenshot of that screen. A screen name is dropped once no screen with it remains.
 */
object ScreenMaskedViewsDataSource {
    private val maskedViews = ScreenViews()

    fun addMaskedView(screenName: String, view: View) = maskedViews.add(screenName, view)

    fun manualMaskingViews(screenName: String): List<View> = maskedViews.get(screenName)

    fun removeScreenName(screenName: String) = maskedViews.remove(screenName)
}
