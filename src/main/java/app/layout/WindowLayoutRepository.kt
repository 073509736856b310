/*
 * Acts as a WindowInfoTracker that serves window layout updates either as a Flow or through
 * Executor-and-Consumer listeners. Adding a listener passes the tracker's flow for that activity
 * to a CallbackFlowAdapter, and the same Consumer is later used to detach it.
 */
package app.layout

import android.app.Activity
import androidx.core.util.Consumer
import androidx.window.layout.WindowInfoTracker
import androidx.window.layout.WindowLayoutInfo
import callbacks.flow.CallbackFlowAdapter
import java.util.concurrent.Executor
import kotlinx.coroutines.flow.Flow

class WindowLayoutRepository private constructor(
    private val tracker: WindowInfoTracker,
    private val registry: CallbackFlowAdapter,
) : WindowInfoTracker {

    constructor(tracker: WindowInfoTracker) : this(tracker, CallbackFlowAdapter())

    override fun windowLayoutInfo(activity: Activity): Flow<WindowLayoutInfo> = tracker.windowLayoutInfo(activity)

    fun addWindowLayoutInfoListener(activity: Activity, executor: Executor, consumer: Consumer<WindowLayoutInfo>) {
        registry.connect(executor, consumer, tracker.windowLayoutInfo(activity))
    }

    /**
     * Only the Consumer identifies the listener, so pass the exact instance given when adding.
     */
    fun removeWindowLayoutInfoListener(consumer: Consumer<WindowLayoutInfo>) {
        registry.disconnect(consumer)
    }
}
