/*
 * Tests WindowLayoutRepository with a WindowInfoTracker whose windowLayoutInfo returns a replaying
 * shared flow and records every activity it is asked about. Layouts are emitted into that flow and
 * reach a consumer only when its QueueExecutor is drained, which shows the consumer runs on the
 * executor it was added with. The tests show that removal stops later layouts, a second add of the
 * same consumer is ignored, and removing an unknown consumer changes nothing.
 */
package app.layout

import android.app.Activity
import androidx.core.util.Consumer
import androidx.window.layout.WindowInfoTracker
import androidx.window.layout.WindowLayoutInfo
import java.util.concurrent.Executor
import kotlinx.coroutines.flow.MutableSharedFlow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WindowLayoutRepositoryTest {
    /** Runs its tasks only when drained, so a test sees which executor a consumer ran on. */
    private class QueueExecutor : Executor {
        /**
         * Tests read this queue directly to see that no task was ever sent to an executor.
         */
        val tasks = ArrayDeque<Runnable>()
        override fun execute(command: Runnable) { tasks.addLast(command) }
        fun drain() { while (tasks.isNotEmpty()) tasks.removeFirst().run() }
    }

    /**
     * With replay 1, tryEmit always succeeds and the latest layout is kept for a collector that
     * arrives later.
     */
    private val layouts = MutableSharedFlow<WindowLayoutInfo>(replay = 1)
    private val asked = mutableListOf<Activity>()
    private val tracker = object : WindowInfoTracker {
        // Appends the activity to asked on every call, so the test can count the calls.
        override fun windowLayoutInfo(activity: Activity) = layouts.also { asked += activity }
    }
    private val repository = WindowLayoutRepository(tracker)
    private val activity = Robolectric.buildActivity(Activity::class.java).create().get()

    @Test
    fun listenerGetsLayoutsOnItsExecutorUntilRemoved() {
        val executor = QueueExecutor()
        val received = mutableListOf<WindowLayoutInfo>()
        val consumer = Consumer<WindowLayoutInfo> { received += it }

        repository.addWindowLayoutInfoListener(activity, executor, consumer)
        val first = WindowLayoutInfo(emptyList())
        layouts.tryEmit(first)
        // Nothing arrives before the executor is drained.
        assertTrue(received.isEmpty())
        executor.drain()
        assertEquals(listOf(first), received)
        // The tracker was asked once, for the activity the listener was added with.
        assertEquals(listOf(activity), asked)

        repository.removeWindowLayoutInfoListener(consumer)
        // Runs any task queued before the removal, so the later drain can only show layouts
        // emitted after it.
        executor.drain()
        layouts.tryEmit(WindowLayoutInfo(emptyList()))
        executor.drain()
        assertEquals(listOf(first), received)
    }

    @Test
    fun secondAddIsIgnoredAndRemovingAnUnknownConsumerChangesNothing() {
        val firstExecutor = QueueExecutor()
        val secondExecutor = QueueExecutor()
        val received = mutableListOf<WindowLayoutInfo>()
        val consumer = Consumer<WindowLayoutInfo> { received += it }

        repository.addWindowLayoutInfoListener(activity, firstExecutor, consumer)
        // The same consumer again, so this call is ignored and secondExecutor never receives a
        // task.
        repository.addWindowLayoutInfoListener(activity, secondExecutor, consumer)
        // A new lambda is a different consumer, so the registered one stays.
        repository.removeWindowLayoutInfoListener(Consumer<WindowLayoutInfo> { })
        val layout = WindowLayoutInfo(emptyList())
        layouts.tryEmit(layout)
        firstExecutor.drain()

        assertTrue(secondExecutor.tasks.isEmpty())
        assertEquals(listOf(layout), received)
    }
}
