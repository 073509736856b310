package app.masking

import android.view.View
import app.types.MaskType

/**
 * Auto-masking settings: the view types masked on every screen, and the views of a screen
 * (by screen name) left unmasked although their type is masked. NO_MASK turns auto-masking off.
 */
object AutoMaskingDataSource {
    @Volatile
    var autoMaskingViewTypes: Set<MaskType> = emptySet()
        private set

    val isAutoMaskingEnabled: Boolean
        get() = autoMaskingViewTypes.isNotEmpty()

    private val excludedViews = ScreenViews()

    fun setAutoMaskingViewTypes(types: Set<MaskType>) {
        autoMaskingViewTypes = if (MaskType.NO_MASK in types) emptySet() else types
    }

    fun addExcludedView(screenName: String, view: View) = excludedViews.add(screenName, view)

    fun autoMaskingExcludedViews(screenName: String): List<View> = excludedViews.get(screenName)
}
