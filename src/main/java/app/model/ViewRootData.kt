/*
 * Bundles a window's root view, its frame and its layout params, and reads the token and window
 * type from those params.
 */
package app.model

import android.graphics.Rect
import android.os.IBinder
import android.view.View
import android.view.WindowManager

data class ViewRootData(
    val view: View,
    val winFrame: Rect,
    val layoutParams: WindowManager.LayoutParams
) {
    /**
     * Each getter reads layoutParams again on every access, so later changes to that params object
     * show up.
     */
    val windowToken: IBinder? get() = layoutParams.token
    val isApplicationWindow: Boolean get() = layoutParams.type == WindowManager.LayoutParams.TYPE_BASE_APPLICATION
    /**
     * TYPE_APPLICATION and TYPE_BASE_APPLICATION are different constants, so at most one of these
     * two flags is true.
     */
    val isTypeApplicationWindow: Boolean get() = layoutParams.type == WindowManager.LayoutParams.TYPE_APPLICATION
}
