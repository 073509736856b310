package app.layout

import android.app.Activity
import java.util.concurrent.Executor

class WindowLayoutRepository private constructor(
    private val tracker: c2.f_2,
    private val registry: a2.a_2,
) : c2.f_2 {

    /**
     * Each instance made here gets its own new registry.
     */
    constructor(tracker: c2.f_2) : this(tracker, a2.a_2())

    override fun a(activity: Activity): vg.e_2<c2.j_2> = tracker.a(activity)

    fun addWindowLayoutInfoListener(activity: Activity, executor: Executor, consumer: f0.a_2<c2.j_2>) {
        // Each call asks the tracker again for the activity's stream; removal is keyed by consumer
        // alone.
        registry.a(executor, consumer, tracker.a(activity))
    }

    fun removeWindowLayoutInfoListener(consumer: f0.a_2<c2.j_2>) {
        registry.b(consumer)
    }
}
