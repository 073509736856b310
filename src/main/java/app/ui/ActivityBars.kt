/*
 * Returns system bar heights in pixels, reading window insets on API 30 and later and falling back
 * to the legacy dimension resources otherwise.
 */
package app.ui

import android.app.Activity
import android.graphics.Rect
import android.os.Build
import androidx.core.view.WindowInsetsCompat

fun Activity.statusBarHeight(): Float =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        windowManager.currentWindowMetrics.windowInsets
            .getInsets(WindowInsetsCompat.Type.statusBars()).top.toFloat()
    } else {
        val rectangle = Rect()
        window.decorView.getWindowVisibleDisplayFrame(rectangle)
        // The visible frame's top is used only when the status_bar_height resource is missing.
        statusBarHeightPx(rectangle.top)
    }

fun Activity.navigationBarHeight(): Float =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        windowManager.currentWindowMetrics.windowInsets
            .getInsets(WindowInsetsCompat.Type.navigationBars()).bottom.toFloat()
    } else {
        navigationBarHeightPx()
    }
