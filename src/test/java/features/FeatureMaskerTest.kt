/*
 * Checks which views FeatureMasker paints over on a bitmap of an activity. Views whose type is
 * auto-masked, or that were masked by hand, are painted. An auto-masked type that is excluded, or
 * that is hidden, is left alone. MaskActivity stacks five fixed-size fields vertically. The test
 * configures the two masking data sources, masks a blank bitmap the size of the decor view, and
 * samples one pixel per view. tearDown resets both shared singletons, so no masking set here leaks
 * into later tests.
 */
package features

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import app.core.NoOpLogger
import app.masking.AutoMaskingDataSource
import app.masking.ScreenMaskedViewsDataSource
import app.types.MaskType
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

class MaskActivity : Activity() {
    lateinit var fields: List<View>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The order matters: the test destructures this list as edit, plain, manual, excluded and
        // hidden.
        fields = listOf(EditText(this), TextView(this), TextView(this), EditText(this), EditText(this))
        // The last field is an EditText, so only its visibility keeps it from being auto-masked.
        fields.last().visibility = View.INVISIBLE
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // A fixed 100 x 40 size gives every field a non-empty rect whose middle-left pixel can
            // be sampled.
            fields.forEach { addView(it, LinearLayout.LayoutParams(100, 40)) }
        })
    }
}

@RunWith(RobolectricTestRunner::class)
class FeatureMaskerTest {
    @After
    fun tearDown() {
        AutoMaskingDataSource.setAutoMaskingViewTypes(emptySet())
        ScreenMaskedViewsDataSource.removeScreenName("MaskActivity")
    }

    @Test
    fun autoMaskedTypesAndManuallyMaskedViewsArePaintedButExcludedAndHiddenViewsAreNot() {
        val activity = Robolectric.buildActivity(MaskActivity::class.java).setup().get()
        val (edit, plain, manual, excluded, hidden) = activity.fields
        AutoMaskingDataSource.setAutoMaskingViewTypes(setOf(MaskType.EDIT_TEXT))
        // The excluded view is an EditText, so a false result for it shows that exclusion wins
        // over its auto-masked type.
        AutoMaskingDataSource.addExcludedView("MaskActivity", excluded)
        ScreenMaskedViewsDataSource.addMaskedView("MaskActivity", manual)
        val decor = activity.window.decorView
        // The bitmap is blank, so a blue pixel can only come from the mask.
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)

        val masked = FeatureMasker(AutoMaskingDataSource, ScreenMaskedViewsDataSource, NoOpLogger()).mask(activity, bitmap)

        // The left edge of a view's rect, halfway down, is painted by the mask in every graphics mode.
        fun painted(view: View) = IntArray(2).also(view::getLocationOnScreen)
            .let { masked.getPixel(it[0], it[1] + view.height / 2) == Color.BLUE }
        // The expected order is edit, plain, manual, excluded, hidden. Only the auto-masked
        // EditText and the manually masked TextView are painted.
        assertEquals(listOf(true, false, true, false, false), listOf(edit, plain, manual, excluded, hidden).map(::painted))
    }
}
