package app.observers

import android.view.MotionEvent
import app.model.TouchEvent
import app.types.EventType
import app.utils.RoundingUtils
import java.util.Date

/**
 * Maps raw window touches (Flutter screens, where no gesture detector runs) to TouchEvent values.
 * The deltas follow the gesture detector's scroll distances: previous position minus the current
 * one, measured from the last event of the same gesture.
 */
object MotionEventMapper {
    private var lastX = 0f
    private var lastY = 0f

    fun toTouchEvent(event: MotionEvent): TouchEvent {
        val action = when (event.actionMasked) {
            MotionEvent.ACTION_POINTER_DOWN, MotionEvent.ACTION_DOWN -> EventType.TOUCH_BEGIN.value
            MotionEvent.ACTION_POINTER_UP, MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> EventType.TOUCH_END.value
            MotionEvent.ACTION_MOVE -> EventType.TOUCH_MOVE.value
            else -> null
        }
        // A gesture's first event has no previous position, so its deltas are 0.
        if (action == EventType.TOUCH_BEGIN.value) {
            lastX = event.rawX
            lastY = event.rawY
        }
        val touchEvent = TouchEvent(
            x = event.rawX,
            rawX = event.rawX,
            oX = lastX - event.rawX,
            y = event.rawY,
            rawY = event.rawY,
            oY = lastY - event.rawY,
            action = action,
            eventTimeInMillis = event.eventTime,
            offset = Date().time,
            cf = RoundingUtils.roundToInt(event.getPressure(0) * 1000)
        )
        lastX = event.rawX
        lastY = event.rawY
        return touchEvent
    }
}
