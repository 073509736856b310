/*
 * Turns gesture callbacks into TouchEvent records and publishes them on a hot flow that replays
 * the latest touch to each new collector. Each handled gesture converts its MotionEvent through
 * toTouchEvent, which corrects the y coordinate for the system bars of the currently tracked
 * activity. The event is then emitted with tryEmit, which never suspends and whose result is
 * ignored. Being a singleton object, one listener and one flow serve the whole process.
 */
package app.observers

import android.view.GestureDetector
import android.view.MotionEvent
import app.lifecycle.ActivityTracker
import app.model.TouchEvent
import app.types.EventType
import app.ui.navigationBarHeight
import app.ui.screenHeight
import app.ui.statusBarHeight
import app.utils.RoundingUtils
import java.util.Date
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

object TouchGestureListener : GestureDetector.SimpleOnGestureListener() {
    private val mutableTouches = MutableSharedFlow<TouchEvent>(replay = 1)
    val touches: SharedFlow<TouchEvent> = mutableTouches

    /**
     * With no tracked activity the range is 0f..0f, so only exactly 0f passes.
     */
    private fun Float.isInScreenBounds() = this in 0f..(ActivityTracker.activity?.screenHeight?.toFloat() ?: 0f)

    private fun MotionEvent.toTouchEvent(xDistance: Float = 0f, yDistance: Float = 0f): TouchEvent {
        val topBound = 0f
        val touchYWithStatusBarOffset = rawY.minus(ActivityTracker.activity?.statusBarHeight() ?: 0f)
        val navigationBarHeight = ActivityTracker.activity?.navigationBarHeight() ?: 0f
        val touchYWithNavigationBarOffset = touchYWithStatusBarOffset.minus(navigationBarHeight)
        // Candidates are tried from most corrected to least. For example, rawY 500, status bar 60,
        // navigation bar 120 and screen height 2000 give 320. With rawY 100, the doubly corrected
        // -80 fails, so the status-only value 40 is used.
        val touchY = when {
            touchYWithNavigationBarOffset.isInScreenBounds() -> touchYWithNavigationBarOffset
            touchYWithStatusBarOffset.isInScreenBounds() -> touchYWithStatusBarOffset
            rawY.isInScreenBounds() -> rawY
            // Touches outside the screen get fixed fallback positions
            else -> if (rawY < topBound) topBound + 21.0f else 2600.0f
        }
        // Any action not listed here gives a null action.
        val eventType = when (actionMasked) {
            MotionEvent.ACTION_POINTER_DOWN, MotionEvent.ACTION_DOWN -> EventType.TOUCH_BEGIN.value
            MotionEvent.ACTION_POINTER_UP, MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> EventType.TOUCH_END.value
            MotionEvent.ACTION_MOVE -> EventType.TOUCH_MOVE.value
            else -> null
        }
        // x stays raw while y is corrected. offset is wall-clock time, whereas eventTimeInMillis
        // comes from the event's own clock. cf is the pressure of pointer 0 times 1000, so 0.42
        // becomes 420.
        return TouchEvent(
            x = rawX,
            oX = xDistance,
            y = touchY,
            oY = yDistance,
            action = eventType,
            eventTimeInMillis = eventTime,
            offset = Date().time,
            cf = RoundingUtils.roundToInt(getPressure(0) * 1000)
        )
    }

    /**
     * The return value is left to the base class, so emitting does not change how the detector
     * treats the gesture.
     */
    override fun onDown(event: MotionEvent): Boolean {
        event?.let { startOn ->
            mutableTouches.tryEmit(startOn.toTouchEvent())
        }
        return super.onDown(event)
    }

    /**
     * Only the end event of a fling is emitted, and the velocities are not recorded.
     */
    override fun onFling(startOn: MotionEvent?, endOn: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
        endOn?.let { endOn ->
            mutableTouches.tryEmit(endOn.toTouchEvent())
        }
        return super.onFling(startOn, endOn, velocityX, velocityY)
    }

    /**
     * Only scroll passes distances, which become oX and oY; every other gesture records 0f for
     * both.
     */
    override fun onScroll(startOn: MotionEvent?, endOn: MotionEvent, xDistance: Float, yDistance: Float): Boolean {
        endOn?.let { endOn ->
            mutableTouches.tryEmit(endOn.toTouchEvent(xDistance, yDistance))
        }
        return super.onScroll(startOn, endOn, xDistance, yDistance)
    }

    override fun onSingleTapUp(event: MotionEvent): Boolean {
        event?.let { event ->
            mutableTouches.tryEmit(event.toTouchEvent())
        }
        return super.onSingleTapUp(event)
    }
}
