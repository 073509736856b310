/*
 * Masks parts of a captured activity screenshot by painting opaque blue rectangles over chosen
 * views. mask reads settings from the two data sources and walks the decor view's descendants to
 * find views of the configured auto-masking types. It converts each visible match to screen
 * coordinates through toMaskRect and drops those that equal an excluded view's rect. It then
 * appends the manually listed views. The extension helpers share no state, and logger output only
 * traces each step.
 */
package features

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.core.view.descendants
import app.core.Logger
import app.masking.AutoMaskingDataSource
import app.masking.ScreenMaskedViewsDataSource
import app.model.MaskViewVisibleCoordinates

// Inspects view hierarchy coordinates and draws rectangles onto a bitmap.
class FeatureMasker(
    private val autoMaskingDataSource: AutoMaskingDataSource,
    private val screenMaskedViewsDataSource: ScreenMaskedViewsDataSource,
    private val logger: Logger
) {

    // when view is scrolled its screen position shifts -> visible rect (screen position - scroll offset)
    internal fun toScrollAdjustedRect(rect: Rect, scrollY: Int?) =
        MaskViewVisibleCoordinates(
            left = rect.left.toFloat(),
            top = scrollY?.let { rect.top - it }?.toFloat() ?: rect.top.toFloat(),
            right = rect.right.toFloat(),
            bottom = scrollY?.let { rect.bottom - it }?.toFloat() ?: rect.bottom.toFloat(),
        )

    /**
     * Used for both manual masking and the exclusion check; hidden views are skipped, so an empty
     * or all-hidden list yields no rects.
     */
    internal fun List<View>.toMaskRects(): List<MaskViewVisibleCoordinates> =
        this
            .filter { it.isVisibleView() }
            .onEach {
                logger.log("\uD83C\uDFAD FeatureMasking manual-masking: added view $it to masking list")
            }
            .map { view -> view.toMaskRect() }

    /**
     * Reads the view's screen x and y into a two-slot array and hands them to block; with
     * Rect::offset, a local rect (0,0,100,50) at screen position (20,300) becomes
     * (20,300,120,350).
     */
    private fun View.withScreenLocation(block: (Int, Int) -> Unit) =
        IntArray(2).apply { this@withScreenLocation.getLocationOnScreen(this) }
            .let { block(it[0], it[1]) }

    /**
     * isShown also requires every ancestor to be visible and the view to be attached to a window.
     */
    private fun View.isVisibleView() = visibility == View.VISIBLE && isShown()

    /**
     * Picks one of three coordinate paths by view type; only the second WebView path passes a
     * scroll offset to toScrollAdjustedRect.
     */
    private fun View.toMaskRect(): MaskViewVisibleCoordinates {
        var resRect: Rect
        var resScrollY: Int? = null
        if (this is WebView) {
            // Taken by WebViews whose class simple name differs from the one checked here.
            if (this.javaClass.simpleName != "MedalliaWebView") {
                resRect = Rect()
                this.getGlobalVisibleRect(resRect)
                this.withScreenLocation(resRect::offset)
                return MaskViewVisibleCoordinates(
                    left = resRect.left.toFloat(),
                    top = resRect.run {
                        // The top edge is raised by the page's vertical scroll.
                        top - this@toMaskRect.scrollY
                    }.toFloat(),
                    right = resRect.right.toFloat(),
                    bottom = this@toMaskRect.bottom.toFloat()
                )
            }
            // This path offsets by the position in the window rather than on the screen.
            resRect = Rect()
            this.getLocalVisibleRect(resRect)
            // offset by the position of the view inside its window
            IntArray(2)
                .apply { this@toMaskRect.getLocationInWindow(this) }
                .let { resRect.offset(it[0], it[1]) }
            // Kept so toScrollAdjustedRect shifts both top and bottom up by this amount.
            resScrollY = this.scrollY

        } else {
            // Other views leave resScrollY null, so no scroll shift is applied.
            resRect = Rect()
            this.getLocalVisibleRect(resRect)
            this.withScreenLocation(resRect::offset)
        }
        // With scrollY 100, a rect from top 300 to bottom 500 becomes 200 to 400; a null scrollY
        // leaves it unchanged.
        return toScrollAdjustedRect(resRect, resScrollY)
    }

    /**
     * Paints onto the given bitmap in place and returns that same instance; Canvas requires the
     * bitmap to be mutable.
     */
    fun mask(activity: Activity, bitmap: Bitmap): Bitmap {
        logger.log("🎭 FeatureMasking::mask method called")
        val isAutoMaskingEnabledValue = autoMaskingDataSource.isAutoMaskingEnabled
        logger.log("🎭 FeatureMasking::isAutoMaskingEnabled $isAutoMaskingEnabledValue")

        val autoMaskingViewTypesValue = autoMaskingDataSource.autoMaskingViewTypes
        logger.log("🎭 FeatureMasking::autoMaskingViewTypes $autoMaskingViewTypesValue")

        // Manual views are looked up by the activity's class simple name.
        val manualMaskingViewsValue =
            screenMaskedViewsDataSource.manualMaskingViews(activity.javaClass.simpleName)
        logger.log("🎭 FeatureMasking::manualMaskingViews $manualMaskingViewsValue")

        val autoMaskingExcludedViewsValue =
            autoMaskingDataSource.autoMaskingExcludedViews(activity.javaClass.simpleName)
        logger.log("🎭 FeatureMasking::autoMaskingExcludedViews $autoMaskingExcludedViewsValue")

        val rootView: View = activity.getWindow().getDecorView().getRootView()
        // The cast throws ClassCastException if the root view isn't a ViewGroup.
        val descendantsValue = (rootView as ViewGroup).descendants.toList()
        logger.log("FeatureSessionReplay auto-masking rootView descendants ${descendantsValue} ")
        // get auto mask rects
        val viewsFilteredByClass = autoMaskingViewTypesValue
            .fold(mutableListOf<View>()) { acc, item ->
                acc += descendantsValue.filterIsInstance(item.viewClass)
                // Returning the accumulator gathers matches for every configured type, so a view
                // that matches two types is listed twice.
                acc
            }
            .filter { it.isVisibleView() }
            .onEach {
                logger.log("🎭 FeatureMasking auto-masking: added view $it to masking list")
            }
        // coordinates of views to auto-mask
        val autoMaskSet = viewsFilteredByClass
            .map { it.toMaskRect() }
            .filter { coordinates ->
                logger.log("🎭 FeatureMasking auto-masking: filter coordinates $coordinates")
                // exclude views by coordinates
                val excludedRects = autoMaskingDataSource
                    .autoMaskingExcludedViews(activity.javaClass.simpleName)
                    .toMaskRects()
                // A rect is removed only when it equals an excluded view's rect under equals, and
                // overlap alone isn't enough. Manual rects are added after this filter, so
                // exclusions never remove them.
                !excludedRects.contains(coordinates)
            }
            .plus(
                manualMaskingViewsValue
                    .toMaskRects()
            )

        // A solid, anti-aliased fill covers each masked area completely.
        val paint = Paint()
        paint.setAntiAlias(true)
        paint.setColor(Color.BLUE)
        paint.setStyle(Paint.Style.FILL)
        val canvas = Canvas(bitmap)
        // Duplicate rects are drawn again over the same area.
        autoMaskSet.forEach { coordinates ->
            logger.log("FeatureMasking::coordinates ${coordinates.left} ${coordinates.top} ${coordinates.right} ${coordinates.bottom}")
            canvas.drawRect(
                coordinates.left,
                coordinates.top,
                coordinates.right,
                coordinates.bottom,
                paint
            )
        }

        return bitmap
    }


}
