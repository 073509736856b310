package app.layout

import android.app.Activity
import androidx.core.util.Consumer
import callbacks.flow.CallbackFlowAdapter
import java.util.concurrent.Executor
import kotlinx.coroutines.flow.Flow

class WindowLayoutRepository private constructor(
    private val tracker: c2.f_2,
    private val registry: CallbackFlowAdapter,
) : c2.f_2 {

    /**
     * Each instance made here gets its own new registry.
     */
    constructor(tracker: c2.f_2) : this(tracker, CallbackFlowAdapter())

    override fun a(activity: Activity): Flow<c2.j_2> = tracker.a(activity)

    fun addWindowLayoutInfoListener(activity: Activity, executor: Executor, consumer: Consumer<c2.j_2>) {
        // Each call asks the tracker again for the activity's stream; removal is keyed by consumer
        // alone.
        registry.connect(executor, consumer, tracker.a(activity))
    }

    fun removeWindowLayoutInfoListener(consumer: Consumer<c2.j_2>) {
        registry.disconnect(consumer)
    }
}
