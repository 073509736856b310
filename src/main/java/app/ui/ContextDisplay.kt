package app.ui

import android.content.Context
import android.content.res.Configuration

/**
 * Returns the height of the status bar in pixels.
 * If not available, returns the fallback value (e.g., the top of the visible display frame).
 */
fun Context.statusBarHeightPx(fallback: Int): Float {
    // getIdentifier returns 0 when no resource has that name, so 0 selects the fallback.
    val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
    return if (resourceId != 0) {
        // This is a fixed system resource value, rounded to whole pixels. It does not show whether
        // the bar is currently visible.
        resources.getDimensionPixelSize(resourceId).toFloat()
    } else {
        fallback.toFloat()
    }
}

/**
 * Returns the height of the navigation bar in pixels.
 * If not available, returns 0.
 */
fun Context.navigationBarHeightPx(): Float {
    val resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android")
    return if (resourceId != 0) {
        resources.getDimensionPixelSize(resourceId).toFloat()
    } else {
        // A missing navigation_bar_height resource gives 0.
        0f
    }
}

/**
 * Returns the screen width in pixels.
 */
val Context.screenWidth: Int
    get() {
        return resources.displayMetrics.widthPixels
    }

/**
 * Returns the screen height in pixels.
 */
val Context.screenHeight: Int
    get() {
        return resources.displayMetrics.heightPixels
    }

/**
 * Determines if the current device screen size is considered large
 */
val Context.isLargeScreen: Boolean
    get() {
        // The mask keeps only the size bits. Size constants rise from SMALL to XLARGE, so both
        // LARGE and XLARGE count, and UNDEFINED (0) does not.
        return (resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE
    }
