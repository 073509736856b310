/*
 * Tests touch capture on a tracked screen under Robolectric. Touches dispatched to an activity's
 * decor view are read back from TouchEventDataSource as begin, move and end records that carry a
 * running scroll offset, and from ScrollAttentionDataSource as attention spans. Pausing the
 * activity ends the screen and uploads those records. A second test feeds down events straight to
 * TouchGestureListener and checks that the reported y has the system bar heights taken off, and
 * that touches off the screen get fixed values instead.
 */
package features

import android.os.SystemClock
import android.view.MotionEvent
import app.core.ScreenRegistry
import app.interactions.ScrollAttentionDataSource
import app.observers.CaptureActivity
import app.observers.TouchGestureListener
import app.observers.idleUntil
import app.observers.startCapture
import app.observers.types
import app.observers.uploadedRecords
import app.touch.TouchEventDataSource
import app.types.RecordingScope
import app.ui.navigationBarHeight
import app.ui.screenHeight
import app.ui.statusBarHeight
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CaptureTouchTest {

    @Test
    fun touchesOnATrackedWindowAreSavedAsBeginMoveAndEndWithScrollAttention() {
        startCapture(RecordingScope.TRACK_SCREEN)
        val controller = Robolectric.buildActivity(CaptureActivity::class.java).setup()
        val decorView = controller.get().window.decorView
        val screenId = ScreenRegistry.findScreenByName("CaptureActivity").id
        val start = SystemClock.uptimeMillis()
        // Sends one event at x 100: its down time is start + down and its event time is start +
        // at. Each gesture's events therefore share a down time, and the two gestures differ in
        // it.
        fun touch(action: Int, at: Long, down: Long, y: Float) =
            decorView.dispatchTouchEvent(MotionEvent.obtain(start + down, start + at, action, 100f, y, 0))

        // A fling upwards: down, two moves of 100 px, up.
        touch(MotionEvent.ACTION_DOWN, 0, 0, 400f)
        touch(MotionEvent.ACTION_MOVE, 10, 0, 300f)
        touch(MotionEvent.ACTION_MOVE, 20, 0, 200f)
        touch(MotionEvent.ACTION_UP, 30, 0, 200f)
        // A drag downwards by 150 px, left open.
        touch(MotionEvent.ACTION_DOWN, 100, 100, 100f)
        touch(MotionEvent.ACTION_MOVE, 110, 100, 250f)

        // The scroll offset adds up move by move and carries over to the next gesture.
        val events = TouchEventDataSource.getEvents(screenId)
        // Traced: the down at 400 gives 0, the move to 300 gives 100, the move to 200 gives 200
        // and the up keeps 200. The second down keeps 200, and moving 150 px down gives 200 - 150
        // = 50.
        assertEquals(
            listOf("tB" to 0f, "tM" to 100f, "tM" to 200f, "tE" to 200f, "tB" to 200f, "tM" to 50f),
            events.map { it.action to it.oY },
        )
        assertEquals(1000, events.first().cf)
        // The fling's end opened an attention span at its offset and time.
        val attention = ScrollAttentionDataSource.getAttentions(screenId).single()
        // The intensity equals the fling's final offset of 200, and the timestamp equals the up
        // event's time of start + 30.
        assertEquals(200f to start + 30, attention.intensity to attention.timestamp)

        controller.pause()

        // Ending the screen closes the open drag and saves the touches and the attention spans.
        idleUntil("the touch records") { "scroll" in uploadedRecords(screenId).types() }
        // The filter keeps only the touch types, which start with "t". The seventh record, a "tE",
        // is the one added for the drag left open.
        assertEquals(
            listOf("tB", "tM", "tM", "tE", "tB", "tM", "tE"),
            uploadedRecords(screenId).types().filter { it.startsWith("t") },
        )
    }

    @Test
    fun touchYIsCorrectedForTheSystemBarsAndOffScreenTouchesGetFixedPositions() {
        startCapture(RecordingScope.TRACK_SCREEN)
        val controller = Robolectric.buildActivity(CaptureActivity::class.java).setup()
        val activity = controller.get()
        // The combined status and navigation bar height that is subtracted from an on-screen raw
        // y.
        val bars = activity.statusBarHeight() + activity.navigationBarHeight()
        // Calls onDown directly and reads the touch it emits. The replay cache holds exactly one
        // touch after each call, which is the latest.
        fun y(rawY: Float): Float {
            TouchGestureListener.onDown(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10f, rawY, 0))
            return TouchGestureListener.touches.replayCache.single().y
        }

        // An on-screen raw y of 300 is reported as 300 minus the bar heights.
        assertEquals(300f - bars, y(300f))
        // A negative raw y is replaced by a fixed value rather than corrected.
        assertEquals(21f, y(-5f))
        // A raw y one pixel past the screen height plus the bars is also replaced by a fixed
        // value.
        assertEquals(2600f, y(activity.screenHeight + bars + 1f))
        controller.pause()
    }
}
