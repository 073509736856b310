package app.layout

import android.app.Activity
import androidx.core.util.Consumer
import c2.f_2
import c2.j_2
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
        val tasks = ArrayDeque<Runnable>()
        override fun execute(command: Runnable) { tasks.addLast(command) }
        fun drain() { while (tasks.isNotEmpty()) tasks.removeFirst().run() }
    }

    private val layouts = MutableSharedFlow<j_2>(replay = 1)
    private val asked = mutableListOf<Activity>()
    private val tracker = object : f_2 {
        override fun a(activity: Activity) = layouts.also { asked += activity }
    }
    private val repository = WindowLayoutRepository(tracker)
    private val activity = Robolectric.buildActivity(Activity::class.java).create().get()

    @Test
    fun listenerGetsLayoutsOnItsExecutorUntilRemoved() {
        val executor = QueueExecutor()
        val received = mutableListOf<j_2>()
        val consumer = Consumer<j_2> { received += it }

        repository.addWindowLayoutInfoListener(activity, executor, consumer)
        val first = j_2()
        layouts.tryEmit(first)
        assertTrue(received.isEmpty())
        executor.drain()
        assertEquals(listOf(first), received)
        assertEquals(listOf(activity), asked)

        repository.removeWindowLayoutInfoListener(consumer)
        executor.drain()
        layouts.tryEmit(j_2())
        executor.drain()
        assertEquals(listOf(first), received)
    }

    @Test
    fun secondAddIsIgnoredAndRemovingAnUnknownConsumerChangesNothing() {
        val firstExecutor = QueueExecutor()
        val secondExecutor = QueueExecutor()
        val received = mutableListOf<j_2>()
        val consumer = Consumer<j_2> { received += it }

        repository.addWindowLayoutInfoListener(activity, firstExecutor, consumer)
        repository.addWindowLayoutInfoListener(activity, secondExecutor, consumer)
        repository.removeWindowLayoutInfoListener(Consumer<j_2> { })
        val layout = j_2()
        layouts.tryEmit(layout)
        firstExecutor.drain()

        assertTrue(secondExecutor.tasks.isEmpty())
        assertEquals(listOf(layout), received)
    }
}
