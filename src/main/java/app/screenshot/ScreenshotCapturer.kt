/*
 * Draws every shown window root that names the activity, plus any window not of base application
 * type, into one bitmap. takeScreenshot is the entry point. createBitmap reads the root views and
 * layout params from the window manager by reflection, through getFieldValue and readFieldValue.
 * It then shifts the frames to a shared origin, reorders matching application windows, sizes the
 * bitmap and paints the roots in list order, later ones over earlier ones.
 */
package app.screenshot

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.os.Build
import android.view.View
import android.view.WindowManager
import app.core.Logger
import app.lifecycle.ApplicationListeners
import app.model.ViewRootData
import app.ui.isLargeScreen
import java.lang.reflect.Field

class ScreenshotCapturer(private val logger: Logger) {

    /**
     * Returns null for a null activity, or when createBitmap returns null or throws; the exception
     * is logged, never rethrown.
     */
    fun takeScreenshot(activity: Activity?): Bitmap? {
        var bitmap: Bitmap? = null

        activity?.let {
            try {
                bitmap = createBitmap(activity)
            } catch (ex: Exception) {
                logger.log("Screenshot::takeScreenshot -> Unable to take screenshot of activity ${activity.javaClass.name}", ex)
            }
        }

        return bitmap
    }

    private fun createBitmap(activity: Activity): Bitmap? {
        val windowManager = activity.windowManager

        // Root views of all windows and their layout params are read from WindowManagerGlobal via reflection
        val windowManagerGlobal = getFieldValue("mGlobal", windowManager)
        val roots = windowManagerGlobal?.let { getFieldValue("mRoots", it) }
        val windowParams = windowManagerGlobal?.let { getFieldValue("mParams", it) }

        // A null from any reflective read makes these casts throw, which takeScreenshot catches.
        // Index i in the roots must match index i in the params.
        val rootsArray = (roots as List<*>).map { it as Any }.toTypedArray()
        val windowParamsArray = (windowParams as List<WindowManager.LayoutParams>).toTypedArray()
        val viewRootDataList = ArrayList<ViewRootData>()

        for (i in rootsArray.indices) {
            val view = getFieldValue("mView", rootsArray[i]) as View

            if (view.isShown) {
                // A root is kept if its string names the activity's simple class name, or if its
                // window type is anything other than TYPE_BASE_APPLICATION.
                val isWindowForActivity = view.toString().contains(activity.javaClass.simpleName)

                if (isWindowForActivity || windowParamsArray[i].type != WindowManager.LayoutParams.TYPE_BASE_APPLICATION) {
                    val locationOnScreen = IntArray(2)
                    view.getLocationOnScreen(locationOnScreen)

                    val winFrame = Rect(locationOnScreen[0], locationOnScreen[1], locationOnScreen[0] + view.width, locationOnScreen[1] + view.height)
                    viewRootDataList.add(ViewRootData(view, winFrame, windowParamsArray[i]))
                }
            }
        }

        if (viewRootDataList.isEmpty()) {
            logger.log("Screenshot::createBitmap -> Unable to capture any view roots in ${activity.javaClass.name}")
            return null
        }

        // Top and left minima may come from different windows; shifting by them puts both edges at
        // 0, e.g. frames at (0,63) and (40,300) become (0,0) and (40,237).
        val minTop = viewRootDataList.minByOrNull { it.winFrame.top }!!.winFrame.top
        val minLeft = viewRootDataList.minByOrNull { it.winFrame.left }!!.winFrame.left

        for (viewRootData in viewRootDataList) {
            viewRootData.winFrame.offset(-minLeft, -minTop)
        }

        // Move the application window drawn over a starting window in front of it
        for (j in viewRootDataList.indices) {
            var k = j + 1

            val viewRootData = viewRootDataList[j]
            if (viewRootData.isTypeApplicationWindow) {
                // A null token ends the whole reordering pass, not just this entry.
                val windowToken = viewRootData.windowToken ?: break

                while (k < viewRootDataList.size) {
                    val viewRootData2 = viewRootDataList[k]
                    // The tokens must be the same object. Removing and inserting at j keeps the
                    // size, so the loop's index range stays valid, and the entry that was at j
                    // moves to j+1.
                    if (viewRootData2.isApplicationWindow && viewRootData2.windowToken === windowToken) {
                        viewRootDataList.remove(viewRootData2)
                        viewRootDataList.add(j, viewRootData2)
                        break
                    }
                    k++
                }
            }
        }

        var maxWidth = Int.MIN_VALUE
        var maxHeight = Int.MIN_VALUE

        for (viewRootData in viewRootDataList) {
            if (viewRootData.winFrame.right > maxWidth) {
                maxWidth = viewRootData.winFrame.right
            }
            if (viewRootData.winFrame.bottom > maxHeight) {
                maxHeight = viewRootData.winFrame.bottom
            }
        }

        // For example, 1600x2560 becomes 800x1280, and the views below are drawn at half scale.
        val isLargeScreen = ApplicationListeners.application?.let { it.applicationContext.isLargeScreen } == true
        if (isLargeScreen) {
            maxWidth /= 2
            maxHeight /= 2
        }

        logger.log("Screenshot::createBitmap -> maxWidth: $maxWidth | maxHeight: $maxHeight")
        val bitmapConfig = when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.N -> {
                // This is the share of the maximum heap not yet used. For example, a max of 256 MB
                // with 250 MB in use gives about 2.3 and picks RGB_565; anything above 5 picks
                // ARGB_8888.
                val percent = 100f * (1f - (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()).toFloat() / Runtime.getRuntime().maxMemory())
                if (percent > 5)
                    Bitmap.Config.ARGB_8888
                else
                    Bitmap.Config.RGB_565
            }
            else -> Bitmap.Config.RGB_565
        }

        // Bitmap.createBitmap throws for a zero size, e.g. when every kept view has zero width,
        // and takeScreenshot then returns null.
        val bitmap = Bitmap.createBitmap(maxWidth, maxHeight, bitmapConfig)

        for (viewRootData in viewRootDataList) {
            var canvas: Canvas?
            if (viewRootData.layoutParams.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND == WindowManager.LayoutParams.FLAG_DIM_BEHIND) {
                canvas = Canvas(bitmap)
                canvas.drawARGB((255.0f * viewRootData.layoutParams.dimAmount).toInt(), 0, 0, 0)
            }
            // A fresh canvas per window keeps scale and translation from piling up. Translating
            // after scaling halves the offset too, so a frame at left 200 lands at pixel 100.
            canvas = Canvas(bitmap)
            if (isLargeScreen) canvas.scale(0.5f, 0.5f)
            canvas.translate(viewRootData.winFrame.left.toFloat(), viewRootData.winFrame.top.toFloat())
            viewRootData.view.draw(canvas)
        }

        return bitmap
    }

    /**
     * Any reflection failure is logged and becomes null.
     */
    private fun getFieldValue(fieldName: String, obj: Any): Any? {
        var result: Any? = null

        try {
            result = readFieldValue(fieldName, obj)
        } catch (ex: Exception) {
            logger.log("Screenshot::getFieldValue error: $ex")
        }

        return result
    }

    /**
     * Walks from the runtime class up through its superclasses, stopping before Object, and reads
     * the first declared field with this name, private fields included. Returns null if no class
     * declares it.
     */
    private fun readFieldValue(fieldName: String, obj: Any): Any? {
        var clazz: Class<*> = obj.javaClass
        var field: Field? = null

        while (clazz != Any::class.java) {
            field = clazz.declaredFields.firstOrNull { it.name == fieldName }
            if (field != null)
                break

            clazz = clazz.superclass
        }

        field?.isAccessible = true

        return field?.get(obj)
    }
}
